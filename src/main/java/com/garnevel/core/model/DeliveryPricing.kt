package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime

/**
 * Merchant-side delivery configuration: a base fee inside a base radius, +perKm after,
 * up to maxKm, with an optional order minimum, promotions and surcharges.
 */
data class DeliveryPricing(
    val phoneEnabled: Boolean = true,
    val chatEnabled: Boolean = true,
    val mode: DeliveryPricingMode = DeliveryPricingMode.Distance,
    val baseFee: BigDecimal = BigDecimal("5"),
    val baseKm: Int = 3,
    val perKmFee: BigDecimal = BigDecimal.ONE,
    val maxKm: Int = 10,
    /** Optional order minimum; null means none. */
    val minimumOrder: BigDecimal? = BigDecimal("20"),
    /** Customer-facing cash rounding step. */
    val roundingStep: BigDecimal = BigDecimal("0.05"),
    /** Factor applied to straight-line distances. */
    val roadFactor: BigDecimal = BigDecimal("1.3"),
    /** How delivery discounts compose with the order coupons. */
    val stacking: DeliveryPromoStacking = DeliveryPromoStacking.BestOne,
    /** Delivery-only promotions. */
    val promotions: List<DeliveryPromotion> = emptyList(),
    /** Extra fees added on top of the base fee. */
    val surcharges: List<DeliverySurcharge> = emptyList(),
    /** Cap on the applied surcharges (null = uncapped). */
    val surchargeCap: BigDecimal? = null,
    val configuredAt: OffsetDateTime? = null,
) {
    /**
     * Country matching ignores case and accepts only "TH" or "Thailand"; null or any other value
     * gets the second set. That set keeps the constructor's default fees, radii, minimum and
     * rounding, and adds a free-above-60 promotion and a surcharge cap of 2. Both sets keep the
     * default mode, road factor, stacking and contact flags, and leave the surcharge list empty.
     */
    companion object {
        /** Country-aware defaults. */
        fun recommended(country: String?): DeliveryPricing =
            if (country.equals("TH", true) || country.equals("Thailand", true)) DeliveryPricing(
                baseFee = BigDecimal("30"), baseKm = 3, perKmFee = BigDecimal("10"), maxKm = 10,
                minimumOrder = BigDecimal("150"), roundingStep = BigDecimal("1"),
                promotions = listOf(DeliveryPromotion.freeAboveDefault(BigDecimal("500"))),
                surcharges = emptyList(),
                surchargeCap = BigDecimal("20"),
            ) else DeliveryPricing(
                baseFee = BigDecimal("5"), baseKm = 3, perKmFee = BigDecimal.ONE, maxKm = 10,
                minimumOrder = BigDecimal("20"), roundingStep = BigDecimal("0.05"),
                promotions = listOf(DeliveryPromotion.freeAboveDefault(BigDecimal("60"))),
                surcharges = emptyList(),
                surchargeCap = BigDecimal("2"),
            )
    }
}
