/*
 * Click action that opens this ticket's menu by storing its id in menuFor.
 */
package com.garnevel.retail.lite.ui.pos

import androidx.compose.runtime.MutableState

internal class TicketMenuOpenAction(private val ticket: SavedTicket, private val menuFor: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        menuFor.value = ticket.id
    }
}
