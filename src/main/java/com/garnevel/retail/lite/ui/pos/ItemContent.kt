/*
 * Renders one lazy-grid cell by index, showing the Product there inside SoldOutLongPress around a
 * ProductTileContent tile. It holds the shared view model, UI state and open-amount dialog state,
 * so every cell hands the same objects to its tile.
 */
package com.garnevel.retail.lite.ui.pos

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.litehost.LitePriceGate
import com.garnevel.core.litehost.SoldOutLongPress
import com.garnevel.core.model.Product
import com.garnevel.retail.lite.R
import java.util.UUID

class ItemContent(
    private val items: List<Any?>,
    private val priceGate: LitePriceGate?,
    private val onOpenOptions: (UUID) -> Unit,
    private val vm: PosViewModel,
    private val state: State<PosUiState>,
    private val openAmountProduct: MutableState<Product?>,
    private val openAmountText: MutableState<String>,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws ClassCastException if the item at this index is not a Product.
        val product = items[index] as Product
        // The needs-price flag is true only when a gate exists and reports that this product needs
        // a price.
        SoldOutLongPress(product.productId.toString(), product.name, product.displayPrice, LocalCurrencySymbol.current, priceGate?.needsPrice(product) == true, stringResource(R.string.pos_out_today), false) { ProductTileContent(product, priceGate, onOpenOptions, vm, state, openAmountProduct, openAmountText)() }
    }
}
