package com.garnevel.mixedrice.lite.ui.pos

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

/**
 * Draws one product tile with its price label, in-cart flag and total cart quantity.
 */
internal class PosProductTileContent(
    private val product: Product,
    private val priceGate: LitePriceGate?,
    private val onOpenOptions: (UUID) -> Unit,
    private val uiState: State<PosUiState>,
    private val openAmountProductState: MutableState<Product?>,
    private val openAmountTextState: MutableState<String>,
    private val portionProductState: MutableState<Product?>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C305@16776L728,298@16104L1735:PosScreen.kt#m1yup9")
        // The body is skipped when changed reports the inputs unchanged (low bits equal 2).
        if (composer.shouldExecute((changed.and(3)) != 2, changed.and(1))) {
            if (isTraceInProgress()) traceEventStart(
                -799889124,
                changed,
                -1,
                "com.garnevel.mixedrice.lite.ui.pos.PosScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PosScreen.kt:298)"
            )
            // uiState is read during composition, so any cart change recomposes this tile.
            val inCart = uiState.value.cart.any { it.productId == product.productId }
            // Sums every cart line for this product. For example, lines of 1 and 0.5 give 1.5. The
            // sum is zero when the product is not in the cart.
            val cartQuantity = uiState.value.cart.filter { it.productId == product.productId }.fold(BigDecimal.ZERO) { acc, line -> acc + line.quantity }
            // When the gate says the product still needs a price, no selling price is passed to
            // the tile.
            val priceLabel = if (priceGate != null && priceGate.needsPrice(product)) null else product.selling
            // The automation id is "productTile-" followed by the product id, so it is distinct
            // per product.
            val modifier = Modifier.automationId("productTile-" + product.productId)
            sourceInformationMarkerStart(composer, 105720756, "CC(remember):PosScreen.kt#9igjgp")
            // Only a change to product, onOpenOptions or priceGate rebuilds the tap action. The
            // three MutableStates are kept from the first build.
            val invalid: Boolean = composer.changedInstance(product) or composer.changed(onOpenOptions) or composer.changedInstance(priceGate)
            var remembered: Any? = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = PosProductTapAction(product, onOpenOptions, priceGate, openAmountProductState, openAmountTextState, portionProductState)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick: Function0<Unit> = remembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            LiteProductTile(
                product.name,
                priceLabel,
                onClick,
                modifier,
                null,
                product.color,
                inCart,
                cartQuantity,
                composer,
                0,
                16,
            )
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
