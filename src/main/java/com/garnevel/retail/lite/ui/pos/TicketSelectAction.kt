/*
 * Click action that passes its bound ticket to onSelect.
 */
package com.garnevel.retail.lite.ui.pos

internal class TicketSelectAction(private val onSelect: (SavedTicket) -> Unit, private val ticket: SavedTicket) : () -> Unit {
    override fun invoke() {
        onSelect(ticket)
    }
}
