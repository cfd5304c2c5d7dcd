/*
 * Turns a per-table key function into an index-based one by looking up items.
 */
package com.garnevel.fullservice.lite.ui.tables

internal class TablesFloorItemKey(
    private val key: (Any?) -> Any,
    private val items: List<FloorTable>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
