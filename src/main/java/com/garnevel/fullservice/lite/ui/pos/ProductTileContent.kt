/*
 * Renders one product tile in the grid from the current cart. The tile is marked selected when any
 * cart line holds the product, and it shows the summed quantity of those lines. Taps go to a
 * remembered ProductTapHandler, which chooses between options, open-amount entry and add-to-cart.
 */
package com.garnevel.fullservice.lite.ui.pos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.garnevel.core.posui.automationId

/**
 * 商品タイル本体（グリッド item）。per-item に remember して onClick lambda を生成する。
 */
internal class ProductTileContent(
    private val product: com.garnevel.core.model.Product,
    private val priceGate: com.garnevel.core.litehost.LitePriceGate?,
    private val onOpenOptions: (java.util.UUID) -> kotlin.Unit,
    private val vm: com.garnevel.fullservice.lite.ui.pos.PosViewModel,
    private val state: State<com.garnevel.fullservice.lite.ui.pos.PosUiState>,
    private val openAmountProduct: androidx.compose.runtime.MutableState<com.garnevel.core.model.Product?>,
    private val openAmountText: androidx.compose.runtime.MutableState<kotlin.String>,
) {

    @Composable
    operator fun invoke() {
        val cart = state.value.cart
        val inCart = cart.any { it.productId == product.productId }
        // タイルのカート数量をカート行から算出。
        val min = cart.filter { it.productId == product.productId }.fold(java.math.BigDecimal.ZERO) { acc, l -> acc + l.quantity }
        com.garnevel.core.liteui.LiteProductTile(
            name = product.name,
            // price ゲート対象の商品は価格をタイルに出さない。
            price = if (priceGate?.needsPrice(product) == true) null else product.selling,
            color = product.color,
            selected = inCart,
            quantityInCart = min,
            modifier = Modifier.automationId("productTile-${product.productId}"),
            onClick =
                androidx.compose.runtime.remember(product, onOpenOptions, priceGate, vm) {
                    com.garnevel.fullservice.lite.ui.pos.ProductTapHandler(product, onOpenOptions, priceGate, vm, openAmountProduct, openAmountText)
                },
        )
    }
}
