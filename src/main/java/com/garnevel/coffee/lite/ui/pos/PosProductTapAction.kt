/*
 * Picks what a tile tap does, in this order. A product with options opens its options by id. An
 * open non-goods product opens amount entry with empty text. Otherwise the price gate may handle
 * the tap.
 */
package com.garnevel.coffee.lite.ui.pos

import androidx.compose.runtime.MutableState

import com.garnevel.core.litehost.LitePriceGate
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductType

import java.util.UUID

internal class PosProductTapAction(
    private val product: Product,
    private val onOpenOptions: (UUID) -> Unit,
    private val priceGate: LitePriceGate?,
    private val viewModel: PosViewModel,
    private val openAmountProduct: MutableState<Product?>,
    private val openAmountText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (product.hasOptions) {
            onOpenOptions(product.productId)
        } else if (product.type == ProductType.OpenNonGoods) {
            openAmountProduct.value = product
            openAmountText.value = ""
        } else if (priceGate?.onTap(product, PosProductAddToCart(viewModel)) != true) {
            // Reached when there is no gate or its onTap did not return true.
            viewModel.addToCart(product)
        }
    }
}
