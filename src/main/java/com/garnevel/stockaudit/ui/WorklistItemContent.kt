/*
 * Holds an item list and a tap callback, and exposes a lazy-list content lambda that draws one
 * WorklistItemCard per index.
 */
package com.garnevel.stockaudit.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class WorklistItemContent(
    private val items: List<AuditItemUi>,
    private val onItem: (String) -> Unit,
) {
    /**
     * The index must be within items; the tap lambda is remembered per callback and item and
     * passes that item's key.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val ui = items[index]
        WorklistItemCard(
            item = ui,
            onTap = remember(onItem, ui) { { onItem(ui.key) } },
        )
    }
}
