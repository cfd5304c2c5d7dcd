/*
 * A no-argument callback that opens the saved-ticket menu by setting menuOpen to true.
 */
package com.garnevel.coffee.lite.ui.pos

import androidx.compose.runtime.MutableState

internal class OpenSavedTicketMenuAction(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = true
    }
}
