/*
 * Holds one promotion's settings as a data class in which every field has a default. Its only
 * behaviour, dateStatus, places a business date against validFrom and the optional validUntil.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

/**
 * With the default epoch validFrom and a null validUntil, dateStatus returns Active for any
 * business date from the epoch on.
 */
data class Promotion(
    val promotionId: UUID = EMPTY_UUID,
    val name: String = "",
    val code: String = "",
    val validFrom: LocalDate = LocalDate.of(1970, 1, 1),
    val validUntil: LocalDate? = null,
    val stores: List<UUID> = emptyList(),
    val isDiscontinued: Boolean = false,

    val percentage: BigDecimal? = null,
    val value: BigDecimal? = null,
    val attachToReceipt: Boolean = false,
    val attachToProduct: Boolean = false,
    val minReceiptAmount: BigDecimal? = null,

    val products: List<UUID> = emptyList(),
    val productCategories: List<String> = emptyList(),
    val customers: List<UUID> = emptyList(),
    val customerTiers: List<String> = emptyList(),
    val customerCategories: List<String> = emptyList(),
    val periods: List<ValidityPeriod> = emptyList(),
    val giftRules: List<PromotionGiftRule> = emptyList(),

    val rules: List<PromotionRule> = emptyList(),
    val stackingMode: PromotionStackingMode = PromotionStackingMode.BestOnly,
    val priority: Int = 0,
    val excludedPromotionIds: List<UUID> = emptyList(),
    val maxRedemptionsPerCustomer: Int? = null,
    val channels: List<OrderChannel> = emptyList(),
    val deliveryModes: List<DeliveryOptions> = emptyList(),
) {
    /**
     * Both bounds are inclusive: when validFrom and validUntil both equal the business date, the
     * result is Active.
     */
    fun dateStatus(businessDate: LocalDate): CouponDateStatus = when {
        // When validFrom lies after validUntil, a date between them meets both tests, and this
        // first one wins with NotStarted.
        validFrom > businessDate -> CouponDateStatus.NotStarted
        // A null validUntil means no end date, so the promotion never expires.
        validUntil != null && validUntil < businessDate -> CouponDateStatus.Expired
        else -> CouponDateStatus.Active
    }
}
