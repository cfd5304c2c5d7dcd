/*
 * Click handler that sets the shared menu-open flag to false, closing the menu.
 */
package com.garnevel.mixedrice.lite.ui.pos

import androidx.compose.runtime.MutableState

internal class SavedTicketsSheetCloseMenu(private val menuOpen: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        menuOpen.value = false
    }
}
