/*
 * Draws the "Cancel" entry of one saved ticket's dropdown menu; a click writes null into the
 * shared menu state and then passes the ticket to the cancel callback.
 */
package com.garnevel.retail.lite.ui.pos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.garnevel.core.posui.automationId

/**
 * Declared once at top level, so every menu item reuses the same lambda instance instead of
 * creating one per composition.
 */
private val cancelText: @Composable () -> Unit = { Text("Cancel") }

private val cancelIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, contentDescription = null) }

class SavedTicketMenuItemContent(
    private val ticket: SavedTicket,
    private val onCancel: (SavedTicket) -> Unit,
    private val menuFor: MutableState<String?>
) {
    @Composable
    fun ColumnScope.Content() {
        // The ticket id keeps each item's automation id distinct, for example id "42" gives
        // "btnCancelSavedTicket-42".
        val itemModifier = Modifier.automationId("btnCancelSavedTicket-${ticket.id}")
        val menuState = menuFor
        val ticketToCancel = ticket
        // The state is cleared before onCancel runs, so the callback sees no open menu.
        DropdownMenuItem(
            text = cancelText,
            onClick = {
                // Close the ticket's menu before cancelling it
                menuState.value = null
                onCancel(ticketToCancel)
            },
            modifier = itemModifier,
            leadingIcon = cancelIcon,
        )
    }
}
