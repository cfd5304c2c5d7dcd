/*
 * Holds one delivery promotion rule as an immutable value, with a fresh random id per instance
 * unless one is given. It has a kind plus nullable fields such as threshold, amount, percent and
 * code, and optional channel, weekday, time-of-day and end-date limits.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID

/**
 * An automatic or code-gated discount / free-delivery rule.
 */
data class DeliveryPromotion(
    val deliveryPromotionId: UUID = UUID.randomUUID(),
    val name: String = "",
    val kind: DeliveryPromotionKind = DeliveryPromotionKind.FreeAbove,
    val isActive: Boolean = true,
    /** Subtotal threshold for [DeliveryPromotionKind.FreeAbove]. */
    val threshold: BigDecimal? = null,
    val amount: BigDecimal? = null,
    val percent: BigDecimal? = null,
    val code: String? = null,
    val channels: List<DeliveryChannel> = emptyList(),
    val days: List<DayOfWeek> = emptyList(),
    val startTime: LocalTime? = null,
    val endTime: LocalTime? = null,
    val endsOn: LocalDate? = null,
) {
    /**
     * The factory strips trailing zeros and prints without exponent, so a threshold of 50.00
     * (stripped to 5E+1) yields the name "Free delivery above 50". isActive keeps its default of
     * true.
     */
    companion object {
        /** Active free-above promotion named after its threshold. */
        fun freeAboveDefault(threshold: BigDecimal): DeliveryPromotion = DeliveryPromotion(
            name = "Free delivery above ${threshold.stripTrailingZeros().toPlainString()}",
            kind = DeliveryPromotionKind.FreeAbove,
            threshold = threshold,
        )
    }
}
