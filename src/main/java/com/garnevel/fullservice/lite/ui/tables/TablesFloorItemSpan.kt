/*
 * Adapts a per-table span function to the grid's index-based form, looking up the table at index i
 * and passing the span scope through unchanged.
 */
package com.garnevel.fullservice.lite.ui.tables

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class TablesFloorItemSpan(
    private val span: (LazyGridItemSpanScope, FloorTable) -> GridItemSpan,
    private val items: List<FloorTable>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, items[i])
}
