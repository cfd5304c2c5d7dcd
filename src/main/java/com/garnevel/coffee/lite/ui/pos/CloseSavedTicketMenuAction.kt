/*
 * A no-argument callback that closes the saved-ticket menu by setting menuOpen to false.
 */
package com.garnevel.coffee.lite.ui.pos

import androidx.compose.runtime.MutableState

internal class CloseSavedTicketMenuAction(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
    }
}
