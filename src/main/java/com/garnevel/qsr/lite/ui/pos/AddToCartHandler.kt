package com.garnevel.qsr.lite.ui.pos

import com.garnevel.core.model.Product

// Callback handed to the price gate; adds the product to the cart.
internal class AddToCartHandler(
    private val vm: PosViewModel,
) : Function1<Product, Unit> {
  /**
   * This is handed to LitePriceGate.onTap, and the gate decides when to call it.
   */
  override fun invoke(it: Product) { vm.addToCart(it) }
}
