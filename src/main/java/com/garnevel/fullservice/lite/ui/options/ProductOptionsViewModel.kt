package com.garnevel.fullservice.lite.ui.options

import com.garnevel.core.model.Product
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.checkout.ProductOptionsAssembler

/**
 * The configured [ConfiguredLine] for [p] from the screen's current selections in [s].
 */
fun configuredOptionsLine(p: Product, s: ProductOptionsUiState): ConfiguredLine {
    // Passes only the set of selected variance ids, not which key each was chosen under.
    val assembled = ProductOptionsAssembler.buildResult(
        s.varianceGroups,
        s.addOnGroups,
        s.selectedVarianceIds,
        s.addOnQty,
        s.quantity,
    )
    // Uses the base price held in state.
    return ProductOptionsAssembler.configure(p, s.basePrice, assembled)
}
