/*
 * Adapts a per-table content-type function to the grid's index-based form by looking up the index
 * in items.
 */
package com.garnevel.fullservice.lite.ui.tables

internal class TablesFloorItemContentType(
    private val contentType: (FloorTable) -> Any?,
    private val items: List<FloorTable>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
