/*
 * Draws one ticket line in a lazy list: the line is picked by index, shown inside a
 * swipe-to-remove row with a divider after it, and a swipe asks the view model to remove it,
 * keeping the returned line in the shared undo state.
 */
package com.garnevel.service.lite.ui.sell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.garnevel.core.model.LineItem
import com.garnevel.core.posui.counter.SwipeToRemoveRow

private class TicketSheetItemContent(
    private val items: List<LineItem>,
    private val state: SellUiState,
    private val vm: SellViewModel,
    private val swipeRevisionDelegate: MutableState<Int>,
    private val undoDelegate: MutableState<LineItem?>,
    private val countLineDelegate: MutableState<PackageCountLine?>,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val li = items[index]
        // Rebuilt only when the state, line or view model changes, so recompositions reuse the
        // same callback.
        val remove: () -> Unit = remember(state, li, vm) {
            {
                undoDelegate.value = vm.removeTicketLine(li.lineItemId)
            }
        }
        SwipeToRemoveRow(
            onRemove = remove,
            resetKey = swipeRevisionDelegate.value,
        ) {
            SwipeRowContent(
                li = li,
                state = state,
                vm = vm,
                countLineDelegate = countLineDelegate,
            )
        }
        HorizontalDivider()
    }
}
