/*
 * Click action that closes the ticket menu by setting menuFor to null.
 */
package com.garnevel.retail.lite.ui.pos

import androidx.compose.runtime.MutableState

internal class ClearMenuAction(private val menuFor: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
    }
}
