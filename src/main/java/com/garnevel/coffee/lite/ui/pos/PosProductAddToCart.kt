/*
 * Adds the product to the view model's cart. The tap action hands it to the price gate as the add
 * callback.
 */
package com.garnevel.coffee.lite.ui.pos

import com.garnevel.core.model.Product

internal class PosProductAddToCart(
    private val viewModel: PosViewModel,
) : (Product) -> Unit {
    override fun invoke(product: Product) { viewModel.addToCart(product) }
}
