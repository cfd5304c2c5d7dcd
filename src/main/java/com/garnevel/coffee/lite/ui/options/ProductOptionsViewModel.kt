package com.garnevel.coffee.lite.ui.options

import com.garnevel.core.model.Product
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.checkout.ProductOptionsAssembler

/**
 * Builds the configured line from the current selections.
 */
fun configuredOptionsLine(p: Product, s: ProductOptionsUiState): ConfiguredLine {
    val result = ProductOptionsAssembler.buildResult(
        s.varianceGroups,
        s.addOnGroups,
        s.selectedVarianceIds,
        s.addOnQty,
        s.quantity
    )
    // The price starts from basePrice in the state snapshot, not a value read from p.
    return ProductOptionsAssembler.configure(p, s.basePrice, result)
}
