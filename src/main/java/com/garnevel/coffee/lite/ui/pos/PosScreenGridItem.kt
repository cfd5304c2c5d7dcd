/*
 * Renders one product cell of the POS grid, found by its index in items. The cell is wrapped in
 * SoldOutLongPress, and its inner content comes from posOptionsContent, which receives the options
 * callback, view model, UI state and both open-amount states.
 */
package com.garnevel.coffee.lite.ui.pos

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.litehost.LitePriceGate
import com.garnevel.core.litehost.SoldOutLongPress
import com.garnevel.core.model.Product

internal class PosScreenGridItem(
    private val items: List<Any?>,
    private val priceGate: LitePriceGate?,
    private val onOpenOptions: (Product) -> Unit,
    private val vm: PosViewModel,
    private val state: State<PosUiState>,
    private val openAmountProduct: MutableState<Product?>,
    private val openAmountText: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // The cast requires every index rendered here to hold a Product; any other item throws
        // ClassCastException.
        val product = items[i] as Product
        // A null priceGate counts as no price needed, because null == true is false.
        SoldOutLongPress(
            product.productId.toString(),
            product.name,
            product.selling,
            LocalCurrencySymbol.current,
            priceGate?.needsPrice(product) == true,
        ) {
            posOptionsContent(product, priceGate, onOpenOptions, vm, state, openAmountProduct, openAmountText)
        }
    }
}
