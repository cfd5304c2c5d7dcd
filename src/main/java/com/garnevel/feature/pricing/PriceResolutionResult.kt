/*
 * Describes a resolved unit price, a text label for its source, and the tier and catalog ids
 * behind it.
 */
package com.garnevel.feature.pricing

import java.math.BigDecimal
import java.util.UUID

/**
 * By default, the price is zero, labelled "Base", with no ids.
 */
data class PriceResolutionResult(
    val unitPrice: BigDecimal = BigDecimal.ZERO,
    val source: String = "Base",
    val pricingTierId: UUID? = null,
    val catalogId: UUID? = null,
    val productCatalogId: UUID? = null,
    val pricingTierCode: String? = null
)
