package com.garnevel.qsr.lite.ui.pos

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    sourceInformation(composer, "C343@18736L889,336@18064L1896:PosScreen.kt#xvrv5d")
    // This is skipped only when the caller reports no change and the composer allows skipping.
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
        if (isTraceInProgress()) {
            traceEventStart(-1340254516, changed, -1, "com.garnevel.qsr.lite.ui.pos.PosScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PosScreen.kt:336)")
        }
        // Reading the state here reruns this tile whenever the UI state changes.
        val uiState = stateDelegate.value
        val inCart = uiState.cart.any { it.productId == product.productId }
        // The quantity sums every cart line of this product, so lines of 2 and 1.5 show 3.5. With
        // no matching lines it is ZERO.
        val cartQty = uiState.cart.filter { it.productId == product.productId }.fold(BigDecimal.ZERO) { a, line -> a.add(line.quantity) }
      val gate = priceGate
      val needsPrice = gate != null && gate.needsPrice(product)
      // When the gate needs a price for this product, no price is shown on the tile.
      val priceText: BigDecimal? = if (needsPrice) null else product.selling
      val accent = product.color
      val modifier = Modifier.automationId("productTile-${product.productId}")
      sourceInformationMarkerStart(composer, 505622021, "CC(remember):PosScreen.kt#9igjgp")
      // The tap handler is rebuilt only when product, onOpenOptions, priceGate or vm change. The
      // two open-amount holders are not part of this check.
      val invalid = composer.changedInstance(product) or composer.changed(onOpenOptions) or composer.changedInstance(priceGate) or composer.changedInstance(vm)
      var onTap = composer.rememberedValue()
      if (invalid || onTap == Composer.Empty) {
          onTap = ProductTapHandler(product, onOpenOptions, priceGate, vm, openAmountProduct, openAmountText)
          composer.updateRememberedValue(onTap)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = onTap as () -> Unit
      sourceInformationMarkerEnd(composer)
      LiteProductTile(product.name, priceText, onClick, modifier, null, accent, inCart, cartQty, composer, 0, 16)
      if (isTraceInProgress()) {
          traceEventEnd()
      }
    } else {
        composer.skipToGroupEnd()
    }
  }
}
