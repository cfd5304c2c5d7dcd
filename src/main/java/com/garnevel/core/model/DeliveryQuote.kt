package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/**
 * DeliveryQuote — the result of quoting a cart for delivery at an address.
 */
data class DeliveryQuote(
    val block: DeliveryBlock = DeliveryBlock.None,
    val distanceKm: BigDecimal? = null,
    val chargedKm: Int? = null,
    val distanceEstimated: Boolean = false,
    val zoneId: UUID? = null,
    val zoneName: String? = null,
    val etaMinutes: Int? = null,

    val baseFee: BigDecimal = BigDecimal.ZERO,
    val extraKm: Int = 0,
    val extraFee: BigDecimal = BigDecimal.ZERO,
    val surcharges: List<DeliverySurchargeLine> = emptyList(),
    val surchargeTotal: BigDecimal = BigDecimal.ZERO,
    val feeBeforePromo: BigDecimal = BigDecimal.ZERO,
    val promotions: List<DeliveryPromoLine> = emptyList(),
    val discount: BigDecimal = BigDecimal.ZERO,
    val fee: BigDecimal = BigDecimal.ZERO,
    val manualOverride: Boolean = false,
    val manualReason: String? = null,

    val minimumOrder: BigDecimal? = null,
    val belowMinimum: Boolean = false,
    val amountToMinimum: BigDecimal = BigDecimal.ZERO,
    val amountToFree: BigDecimal? = null,
    val freeAbove: BigDecimal? = null,
) {
    /** True only when the address is reachable at all (no block reason). A below-minimum order is still deliverable, just below its threshold. */
    val deliverable: Boolean get() = block == DeliveryBlock.None
}
