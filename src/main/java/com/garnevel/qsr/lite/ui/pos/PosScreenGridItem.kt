/*
 * Renders one point-of-sale grid cell per product index by wrapping that product's action content
 * in a sold-out long-press component. The component receives the product's id, name, selling
 * price, the ambient currency symbol and a price-needed flag, while the view model and state
 * holders pass straight through to the inner content.
 */
package com.garnevel.qsr.lite.ui.pos

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.litehost.LitePriceGate
import com.garnevel.core.litehost.SoldOutLongPress
import com.garnevel.core.model.Product

internal class PosScreenGridItem(
    private val items: List<Product>,
    private val priceGate: LitePriceGate?,
    private val onOpenOptions: (Product) -> Unit,
    private val vm: PosViewModel,
    private val state: State<PosUiState>,
    private val openAmountProduct: MutableState<Product?>,
    private val openAmountText: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The grid supplies the index, which must lie within items. The price-needed flag is false
        // whenever no price gate is given.
        val p = items[index]
        // Stock quantity and tracking are left at the component's defaults.
        SoldOutLongPress(
            productId = p.productId.toString(),
            name = p.name,
            price = p.selling,
            currency = LocalCurrencySymbol.current,
            priceNeeded = priceGate != null && priceGate.needsPrice(p)
        ) {
            // The same MutableState instances are forwarded rather than copied, so every cell
            // shares one open-amount product and text.
            PosProductActionsContent(
                p = p,
                priceGate = priceGate,
                onOpenOptions = onOpenOptions,
                vm = vm,
                state = state,
                openAmountProduct = openAmountProduct,
                openAmountText = openAmountText
            )
        }
    }
}
