package com.garnevel.mixedrice.lite.ui.options

import com.garnevel.core.model.Product
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.checkout.ProductOptionsAssembler
import com.garnevel.feature.checkout.ProductOptionsResult

/**
 * Build the configured line from the committed picks of an already-loaded
 * state.
 */
fun configuredOptionsLine(p: Product, s: ProductOptionsUiState): ConfiguredLine {
    // A default, still-loading state would price against basePrice zero with empty groups, so call
    // this only after loading.
    val result = ProductOptionsAssembler.buildResult(
        groups = s.varianceGroups,
        addOnGroups = s.addOnGroups,
        selectedVarianceIds = s.selectedVarianceIds,
        addOnQty = s.addOnQty,
        quantity = s.quantity,
    )
    return ProductOptionsAssembler.configure(p, s.basePrice, result)
}
