package com.garnevel.service.lite.ui.options

import com.garnevel.core.model.Product
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.checkout.ProductOptionsAssembler

/**
 * Assemble the configured line for [state].
 */
fun configuredOptionsLine(product: Product, state: ProductOptionsUiState): ConfiguredLine {
    // The assembler receives only the selected variance ids, without the group each was chosen in.
    val result = ProductOptionsAssembler.buildResult(
        state.varianceGroups,
        state.addOnGroups,
        state.selectedVarianceIds,
        state.addOnQty,
        state.quantity,
    )
    return ProductOptionsAssembler.configure(product, state.basePrice, result)
}
