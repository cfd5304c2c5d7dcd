/*
 * Adapts a ticket callback into a no-argument click handler bound to one ticket.
 */
package com.garnevel.mixedrice.lite.ui.pos

internal class SavedTicketsSheetActivate(private val onActivate: (SavedTicket) -> Unit, private val ticket: SavedTicket) : Function0<Unit> {
    override fun invoke() {
        onActivate(ticket)
    }
}
