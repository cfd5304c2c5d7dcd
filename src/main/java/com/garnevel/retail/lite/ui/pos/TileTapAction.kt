/*
 * Decides what a product tile tap does, taking the first matching branch in order. Products with
 * options open the options screen by id, and open non-goods products open amount entry by setting
 * openAmountProduct and clearing openAmountText. Next, a price gate may consume the tap and add
 * the product through an AddToCartHandler. Otherwise the product goes straight into the cart.
 */
package com.garnevel.retail.lite.ui.pos

import androidx.compose.runtime.MutableState
import com.garnevel.core.litehost.LitePriceGate
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductType
import java.util.UUID

internal class TileTapAction(
    private val product: Product,
    private val onOpenOptions: (UUID) -> Unit,
    private val priceGate: LitePriceGate?,
    private val vm: PosViewModel,
    private val openAmountProduct: MutableState<Product?>,
    private val openAmountText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        when {
            product.hasOptions -> onOpenOptions(product.productId)
            product.type == ProductType.OpenNonGoods ->
                { openAmountProduct.value = product; openAmountText.value = "" }
            // The price gate may take over the tap and add the product itself later.
            priceGate?.onTap(product, AddToCartHandler(vm)) == true -> Unit
            else -> vm.addToCart(product)
        }
    }
}
