/*
 * Draws one product tile on the POS grid from the current cart and the price gate. Its click goes
 * to a remembered PosProductTapAction, which shares the open-amount and portion states with the
 * rest of the screen.
 */
package com.garnevel.mixedrice.lite.ui.pos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garnevel.core.litehost.LitePriceGate
import com.garnevel.core.liteui.LiteProductTile
import com.garnevel.core.model.Product
import com.garnevel.core.posui.automationId
import java.math.BigDecimal
import java.util.UUID

internal class PosProductTileContent(
    private val product: Product,
    private val priceGate: LitePriceGate?,
    private val onOpenOptions: (UUID) -> Unit,
    private val uiState: State<PosUiState>,
    private val openAmountProductState: MutableState<Product?>,
    private val openAmountTextState: MutableState<String>,
    private val portionProductState: MutableState<Product?>,
) {
    @Composable
    operator fun invoke() {
        val inCart = uiState.value.cart.any { it.productId == product.productId }
        // Adds up the quantities of every cart line for this product: lines of 1 and 0.5 give 1.5,
        // and no matching line gives zero.
        val cartQuantity = uiState.value.cart.filter { it.productId == product.productId }.fold(BigDecimal.ZERO) { acc, line -> acc + line.quantity }
        // Passes null instead of the selling price when the gate reports the product still needs a
        // price; without a gate, selling is always passed.
        val priceLabel = if (priceGate != null && priceGate.needsPrice(product)) null else product.selling
        val modifier = Modifier.automationId("productTile-" + product.productId)
        val onClick: () -> Unit = remember(product, onOpenOptions, priceGate) {
            PosProductTapAction(product, onOpenOptions, priceGate, openAmountProductState, openAmountTextState, portionProductState)
        }
        LiteProductTile(
            name = product.name,
            price = priceLabel,
            onClick = onClick,
            modifier = modifier,
            color = product.color,
            selected = inCart,
            quantityInCart = cartQuantity,
        )
    }
}
