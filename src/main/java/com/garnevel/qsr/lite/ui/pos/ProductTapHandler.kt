/*
 * Routes a product tile tap through ordered checks, so the first branch that matches wins and the
 * later ones never run.
 */
package com.garnevel.qsr.lite.ui.pos

import androidx.compose.runtime.MutableState
import com.garnevel.core.litehost.LitePriceGate
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductType
import java.util.UUID

// Tap on a product tile: open the options, ask for an open amount, or add to the cart.
internal class ProductTapHandler(
    private val product: Product,
    private val onOpenOptions: (UUID) -> Unit,
    private val priceGate: LitePriceGate?,
    private val vm: PosViewModel,
    private val openAmountProduct: MutableState<Product?>,
    private val openAmountText: MutableState<String>,
) : Function0<Unit> {
  override fun invoke() {
    // A product with options opens them even when it is OpenNonGoods or has sales channels.
    if (product.hasOptions) onOpenOptions(product.productId)
    else if (product.type == ProductType.OpenNonGoods) { openAmountProduct.value = product; openAmountText.value = "" }
    else if (product.hasSalesChannels) onOpenOptions(product.productId)
    else {
      val g = priceGate
      // When onTap returns true the tap is left to the gate, which was handed AddToCartHandler; a
      // null gate or a false result adds the product directly.
      if (g == null || !g.onTap(product, AddToCartHandler(vm))) vm.addToCart(product)
    }
  }
}
