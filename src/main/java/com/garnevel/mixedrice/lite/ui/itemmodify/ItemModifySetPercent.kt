/*
 * Turns the held receiver into a callback for ItemModifyViewModel.setPercent. Any other receiver
 * throws when invoked.
 */
package com.garnevel.mixedrice.lite.ui.itemmodify

internal class ItemModifySetPercent(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as ItemModifyViewModel).setPercent()
    }
}
