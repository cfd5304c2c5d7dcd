/*
 * A no-argument callback that passes its fixed saved ticket to onActivate.
 */
package com.garnevel.coffee.lite.ui.pos

internal class ActivateSavedTicketAction(
    private val onActivate: (SavedTicket) -> Unit,
    private val ticket: SavedTicket,
) : () -> Unit {
    override fun invoke() {
        onActivate(ticket)
    }
}
