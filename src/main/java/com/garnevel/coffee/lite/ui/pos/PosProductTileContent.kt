/*
 * Draws one product tile from the current POS state. The tile is marked selected when any cart
 * line has this product's id, and it shows the summed quantity of all such lines. The price is
 * hidden when the price gate reports that the product needs a price. The tap action is remembered
 * per product, callback, gate and view model.
 */
package com.garnevel.coffee.lite.ui.pos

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
    private val viewModel: PosViewModel,
    private val state: State<PosUiState>,
    private val openAmountProduct: MutableState<Product?>,
    private val openAmountText: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Reading state.value here recomposes the tile whenever the cart changes.
        val inCart = state.value.cart.any { it.productId == product.productId }
        // The sum starts from zero, so a product with no lines shows 0, and lines of 1 and 2.5
        // show 3.5.
        val cartQty = state.value.cart
            .filter { it.productId == product.productId }
            .fold(BigDecimal.ZERO) { acc, line -> acc + line.quantity }
        LiteProductTile(
            name = product.name,
            price = if (priceGate?.needsPrice(product) == true) null else product.selling,
            selected = inCart,
            quantityInCart = cartQty,
            color = product.color,
            modifier = Modifier.automationId("productTile-${product.productId}"),
            onClick = remember(product, onOpenOptions, priceGate, viewModel) {
                PosProductTapAction(
                    product,
                    onOpenOptions,
                    priceGate,
                    viewModel,
                    openAmountProduct,
                    openAmountText,
                )
            },
        )
    }
}
