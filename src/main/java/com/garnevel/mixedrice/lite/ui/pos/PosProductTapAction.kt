/*
 * Decides what tapping a product opens. A product with options goes to onOpenOptions by id. An
 * open non-goods product opens amount entry with the text cleared. Any other product opens the
 * portion picker through portionProductState.
 */
package com.garnevel.mixedrice.lite.ui.pos

import androidx.compose.runtime.MutableState
import com.garnevel.core.litehost.LitePriceGate
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductType
import java.util.UUID

internal class PosProductTapAction(
    private val product: Product,
    private val onOpenOptions: (UUID) -> Unit,
    private val priceGate: LitePriceGate?,
    private val openAmountProductState: MutableState<Product?>,
    private val openAmountTextState: MutableState<String>,
    private val portionProductState: MutableState<Product?>,
) : Function0<Unit> {
    override fun invoke() {
        if (product.hasOptions) {
            onOpenOptions(product.productId)
        } else if (product.type == ProductType.OpenNonGoods) {
            openAmountProductState.value = product
            openAmountTextState.value = ""
        } else {
            // If the gate reports that it handled the tap, the portion state is left for the
            // selector it was given to set later.
            if (priceGate != null && priceGate.onTap(product, PosPortionProductSelector(portionProductState))) return
            portionProductState.value = product
        }
    }
}
