/*
 * Click handler that passes the stored table's number to the open callback.
 */
package com.garnevel.fullservice.lite.ui.tables

internal class TablesFloorOpenTable(
    private val onOpenTable: (String) -> Unit,
    private val t: FloorTable
) : () -> Unit {
    override fun invoke() = onOpenTable(t.no)
}
