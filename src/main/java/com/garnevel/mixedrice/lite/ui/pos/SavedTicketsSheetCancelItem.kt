/*
 * Builds the cancel entry of a saved ticket's dropdown menu. The entry is tagged with an
 * automation id made from the ticket id, and its click runs a SavedTicketsSheetCancel that closes
 * the menu before cancelling.
 */
package com.garnevel.mixedrice.lite.ui.pos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garnevel.core.posui.automationId

internal class SavedTicketsSheetCancelItem(
    private val ticket: SavedTicket,
    private val menuOpen: MutableState<Boolean>,
    private val onCancelTicket: (SavedTicket) -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // For a ticket with id 7 this yields "btnCancelSavedTicket-7".
        val cancelA11y = "btnCancelSavedTicket-" + ticket.id
        val cancelModifier = Modifier.automationId(cancelA11y)
        DropdownMenuItem(
            ComposableSingletons.cancelTicketMenuText,
            onClick = remember(menuOpen, onCancelTicket, ticket) {
                SavedTicketsSheetCancel(onCancelTicket, ticket, menuOpen)
            },
            modifier = cancelModifier,
            leadingIcon = ComposableSingletons.closeErrorIcon,
        )
    }
}
