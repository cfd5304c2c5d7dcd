/*
 * Carries the optional inputs for resolving a price: who buys, where and when, and which tier,
 * panel or catalog may apply.
 */
package com.garnevel.feature.pricing

import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

/**
 * Every field except quantity defaults to null, and quantity defaults to one.
 */
data class PriceResolutionContext(
    val storeId: UUID? = null,
    val businessDate: LocalDate? = null,
    val customerId: UUID? = null,
    val membershipTier: String? = null, // membership tier code
    val insurancePanelId: UUID? = null,
    val pricingTierCode: String? = null,
    val catalogId: UUID? = null,
    val quantity: BigDecimal = BigDecimal.ONE
)
