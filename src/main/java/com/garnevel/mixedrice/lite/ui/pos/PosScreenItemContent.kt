/*
 * Draws one POS grid cell. The product at the given index is wrapped in SoldOutLongPress along
 * with its id, name, selling price, currency symbol and a price-needed flag. A remembered
 * PosProductTileContent is drawn inside and shares the passed MutableStates.
 */
package com.garnevel.mixedrice.lite.ui.pos

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.litehost.LitePriceGate
import com.garnevel.core.litehost.SoldOutLongPress
import com.garnevel.core.model.Product
import java.util.UUID

class PosScreenItemContent(
    private val items: List<Product>,
    private val priceGate: LitePriceGate?,
    private val onOpenOptions: (UUID) -> Unit,
    private val state: State<PosUiState>,
    private val openAmountProduct: MutableState<Product?>,
    private val openAmountText: MutableState<String>,
    private val portionProduct: MutableState<Product?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val idx = index
        // index must lie within items, or the lookup throws.
        val product = items[idx]
        // priceNeeded is false whenever priceGate is null.
        SoldOutLongPress(
            productId = product.productId.toString(),
            name = product.name,
            price = product.selling,
            currency = LocalCurrencySymbol.current,
            priceNeeded = priceGate?.needsPrice(product) == true,
            ) {
            // The tile is rebuilt only when one of these four keys changes; otherwise the cached
            // tile is invoked again.
            remember(product, priceGate, onOpenOptions, state) {
                PosProductTileContent(
                    product,
                    priceGate,
                    onOpenOptions,
                    state,
                    openAmountProduct,
                    openAmountText,
                    portionProduct
                )
            }.invoke()
        }
    }
}
