package com.garnevel.mixedrice.lite.ui.pos

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.litehost.LitePriceGate
import com.garnevel.core.litehost.SoldOutLongPress
import com.garnevel.core.model.Product

/**
 * Renders the product at index; index must lie within items, or the lookup throws.
 */
class PosScreenItemContent(
    private val items: List<Product>,
    private val priceGate: LitePriceGate?,
    private val onOpenOptions: (Product) -> Unit,
    private val state: State<PosState>,
    private val openAmountProduct: MutableState<Product?>,
    private val openAmountText: MutableState<String>,
    private val portionProduct: MutableState<Product?>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        val idx = index
        val product = items[idx]
        // needsPrice is true only when a priceGate exists and reports the product needs a price; a
        // null gate never asks.
        SoldOutLongPress(
            productId = product.productId.toString(),
            label = product.name,
            price = product.selling,
            currency = LocalCurrencySymbol.current,
            needsPrice = priceGate?.needsPrice(product) == true,
            ) {
            // Long-press content writes into the same shared states the screen holds.
            PosScreen18LongPressContent(
                product,
                priceGate,
                onOpenOptions,
                state,
                openAmountProduct,
                openAmountText,
                portionProduct
            ).invoke()
        }
    }
}
