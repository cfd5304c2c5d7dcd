/*
 * Click handler that sets the shared menu-open flag to true, opening the menu.
 */
package com.garnevel.mixedrice.lite.ui.pos

import androidx.compose.runtime.MutableState

internal class SavedTicketsSheetOpenMenu(private val menuOpen: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        menuOpen.value = true
    }
}
