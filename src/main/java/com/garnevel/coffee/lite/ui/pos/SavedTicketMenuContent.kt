/*
 * Draws the single Cancel entry of a saved ticket's dropdown menu, tagged with an automation id
 * built from the ticket id. Choosing it closes the menu through menuOpen, then passes the ticket
 * to onCancelTicket.
 */
package com.garnevel.coffee.lite.ui.pos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.garnevel.core.posui.automationId

internal class SavedTicketMenuContent(
    private val ticket: SavedTicket,
    private val menuOpen: MutableState<Boolean>,
    private val onCancelTicket: (SavedTicket) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        // The menu is closed first, so it is already shut when onCancelTicket runs.
        DropdownMenuItem(
            modifier = Modifier.automationId("btnCancelSavedTicket-" + ticket.id),
            text = { savedTicketCancelText() },
            onClick = {
                menuOpen.value = false
                onCancelTicket(ticket)
            },
            leadingIcon = { savedTicketCancelIcon() },
        )
    }
}
