/*
 * Draws one grid cell: it looks up the table at an index and shows its tile with a click handler
 * that opens that table.
 */
package com.garnevel.fullservice.lite.ui.tables

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class TablesFloorItemContent(
    private val items: List<FloorTable>,
    private val nowMs: Long,
    private val onOpenTable: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val t = items[i]
        // The handler is remembered, so it is rebuilt only when the callback or the table changes.
        FloorTile(t, nowMs, onClick = remember(onOpenTable, t) { TablesFloorOpenTable(onOpenTable, t) })
    }
}
