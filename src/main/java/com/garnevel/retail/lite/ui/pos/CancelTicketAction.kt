/*
 * Click action that clears menuFor to close the ticket menu, then hands the bound ticket to
 * onCancel.
 */
package com.garnevel.retail.lite.ui.pos

import androidx.compose.runtime.MutableState

internal class CancelTicketAction(private val onCancel: (SavedTicket) -> Unit, private val ticket: SavedTicket, private val menuFor: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
        onCancel(ticket)
    }
}
