/*
 * Draws one product tile from the cart in the current UI state, marking whether the product is in
 * the cart and its total quantity there, with a remembered TileTapAction as the tap handler.
 */
package com.garnevel.retail.lite.ui.pos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garnevel.core.litehost.LitePriceGate
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.liteui.LiteProductTile
import com.garnevel.core.model.Product
import com.garnevel.core.posui.automationId
import java.math.BigDecimal
import java.util.UUID

internal class ProductTileContent(
    private val product: Product,
    private val priceGate: LitePriceGate?,
    private val onOpenOptions: (UUID) -> Unit,
    private val vm: PosViewModel,
    private val state: State<PosUiState>,
    private val openAmountProduct: MutableState<Product?>,
    private val openAmountText: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val cart = state.value.cart
        val inCart = cart.any { l -> l.productId == product.productId }
        // Several cart lines can share a productId, so their quantities are summed: lines of 2 and
        // 1.5 give 3.5, and with no match the sum stays BigDecimal.ZERO.
        val qtyInCart = cart.filter { l -> l.productId == product.productId }
            .fold(BigDecimal.ZERO) { s, l -> s.add(l.quantity) }
        // Rebuilt only when these keys change; openAmountProduct and openAmountText are not keys,
        // so the holders seen first stay captured.
        val onTap = remember(product, onOpenOptions, priceGate, vm) {
            TileTapAction(product, onOpenOptions, priceGate, vm, openAmountProduct, openAmountText)
        }
        // The price is passed as null when the gate says the product needs a price.
        LiteProductTile(product.name, product.displayPrice.takeUnless { priceGate?.needsPrice(product) == true }, onTap, Modifier.automationId("productTile-" + product.productId), LocalCurrencySymbol.current, product.color, inCart, qtyInCart)
    }
}
