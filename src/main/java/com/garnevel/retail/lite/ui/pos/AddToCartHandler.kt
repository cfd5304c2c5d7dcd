/*
 * Function object that forwards each product it receives to vm.addToCart.
 */
package com.garnevel.retail.lite.ui.pos

import com.garnevel.core.model.Product

internal class AddToCartHandler(private val vm: PosViewModel) : (Product) -> Unit {
    override fun invoke(product: Product) {
        vm.addToCart(product)
    }
}
