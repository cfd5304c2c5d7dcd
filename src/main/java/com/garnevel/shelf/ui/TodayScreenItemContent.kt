/*
 * Draws one lazy-list row by showing the item at the index as a TaskCard whose click opens that
 * task through the view model.
 */
package com.garnevel.shelf.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.garnevel.shelf.domain.TaskView

// Adaptación del bloque capturado que Compose solicita para un item de LazyList.
class TodayScreenItemContent(
    private val items: List<Any?>,
    private val state: ShelfUiState,
    private val vm: ShelfViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a TaskView, or the cast throws.
        val view = items[index] as TaskView
        // Keyed on vm and view, so the click lambda is rebuilt only when either changes.
        val onClick = remember(vm, view) { { vm.openTask(view.task.taskId) } }
        TaskCard(view, state, onClick)
    }
}
