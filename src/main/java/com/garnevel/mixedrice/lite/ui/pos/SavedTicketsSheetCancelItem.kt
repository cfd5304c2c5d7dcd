package com.garnevel.mixedrice.lite.ui.pos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garnevel.core.posui.automationId

private class SavedTicketsSheetCancelItem(
    private val ticket: SavedTicket,
    private val menuOpen: MutableState<Boolean>,
    private val onCancelTicket: (SavedTicket) -> Unit
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // Each ticket gets its own automation id, e.g. ticket id 7 gives "btnCancelSavedTicket-7".
        val cancelA11y = "btnCancelSavedTicket-" + ticket.id
        val cancelModifier = Modifier.automationId(cancelA11y)
        DropdownMenuItem(
            ComposableSingletonsPosScreen.cancelTicketText,
            onClick = remember(menuOpen, onCancelTicket, ticket) {
                SavedTicketsSheetCancel(onCancelTicket, ticket, menuOpen)
            },
            modifier = cancelModifier,
            leadingIcon = ComposableSingletonsPosScreen.cancelTicketIcon,
        )
    }
}
