/*
 * Turns the receiver into a String callback passing each value to
 * ItemModifyViewModel.onDiscountChange. The cast is checked only on invoke.
 */
package com.garnevel.mixedrice.lite.ui.itemmodify

internal class ItemModifyOnDiscountChange(private val receiver: Any?) : (String) -> Unit {
    override fun invoke(`p0`: String) {
        (receiver as ItemModifyViewModel).onDiscountChange(`p0`)
    }
}
