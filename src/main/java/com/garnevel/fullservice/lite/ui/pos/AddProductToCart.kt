/*
 * Wraps PosViewModel.addToCart as a product callback that is handed to the price gate's onTap.
 */
package com.garnevel.fullservice.lite.ui.pos

internal class AddProductToCart(
    private val vm: com.garnevel.fullservice.lite.ui.pos.PosViewModel,
) : (com.garnevel.core.model.Product) -> Unit {
    override fun invoke(p1: com.garnevel.core.model.Product) =vm.addToCart(p1)
}
