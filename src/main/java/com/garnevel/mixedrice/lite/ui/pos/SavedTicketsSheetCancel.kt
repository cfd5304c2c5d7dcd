/*
 * Click handler that closes the menu first, then passes its bound ticket to the cancel callback.
 */
package com.garnevel.mixedrice.lite.ui.pos

import androidx.compose.runtime.MutableState

internal class SavedTicketsSheetCancel(
    private val onCancelTicket: (SavedTicket) -> Unit,
    private val ticket: SavedTicket,
    private val menuOpen: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        menuOpen.value = false
        onCancelTicket(ticket)
    }
}
