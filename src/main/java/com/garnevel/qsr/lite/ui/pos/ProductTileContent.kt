/*
 * Renders one catalog tile from the shared UI state. It works out whether the product is in the
 * cart and in what quantity, and passes LiteProductTile a ProductTapHandler as its click action.
 * Reading stateDelegate.value inside the composable recomposes the tile when the cart changes.
 */
package com.garnevel.qsr.lite.ui.pos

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

// Content of one product tile in the catalog grid, with the product's cart state.
internal class ProductTileContent(
    private val product: Product,
    private val priceGate: LitePriceGate?,
    private val onOpenOptions: (UUID) -> Unit,
    private val vm: PosViewModel,
    private val stateDelegate: State<PosUiState>,
    private val openAmountProduct: MutableState<Product?>,
    private val openAmountText: MutableState<String>,
) {
  @Composable
  operator fun invoke() {
        val uiState = stateDelegate.value
        val inCart = uiState.cart.any { it.productId == product.productId }
        // Several cart lines can share a productId, so their quantities are summed; lines of 2 and
        // 1.5 give 3.5, and no matching line gives zero.
        val cartQty = uiState.cart.filter { it.productId == product.productId }.fold(BigDecimal.ZERO) { a, line -> a.add(line.quantity) }
      val gate = priceGate
      val needsPrice = gate != null && gate.needsPrice(product)
      // A product that the gate says needs a price shows no price instead of its selling value.
      val priceText: BigDecimal? = if (needsPrice) null else product.selling
      val accent = product.color
      val modifier = Modifier.automationId("productTile-${product.productId}")
      // The open-amount states are not remember keys, so replacing those state objects keeps the
      // earlier handler.
      val onClick = remember(product, onOpenOptions, priceGate, vm) {
          ProductTapHandler(product, onOpenOptions, priceGate, vm, openAmountProduct, openAmountText)
      }
      LiteProductTile(product.name, priceText, onClick, modifier, color = accent, selected = inCart, quantityInCart = cartQty)
  }
}
