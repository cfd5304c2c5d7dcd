package com.garnevel.feature.checkout

import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.ProductVariance
import java.math.BigDecimal

/** Options chosen for a product: variances, add-on items and quantity. */
data class ProductOptionsResult(
    val variances: List<ProductVariance>,
    val addOnItems: List<AddOnItem>,
    val quantity: BigDecimal,
)
