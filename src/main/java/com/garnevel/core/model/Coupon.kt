/*
 * Holds a coupon's terms as a data value with every field defaulted, so an instance can be built
 * from partial input. Its one behavior, dateStatus, places a business date against the validity
 * window.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

data class Coupon(
    val couponId: UUID = EMPTY_UUID,
    val name: String = "",
    val code: String = "",
    val validFrom: LocalDate = LocalDate.of(1970, 1, 1),
    val validUntil: LocalDate? = null,
    val stores: List<UUID> = emptyList(),
    val couponDailyLimits: List<CouponDailyLimit> = emptyList(),
    val maxUsageLimit: Int? = null,
    val isDiscontinued: Boolean = false,
    val percentage: BigDecimal? = null,
    val value: BigDecimal? = null,
    val attachToReceipt: Boolean = false,
    val attachToProduct: Boolean = false,
    val showWithoutCode: Boolean = false,
    val minReceiptAmount: BigDecimal? = null,
    val maxProductQuantity: BigDecimal? = null,
    val products: List<UUID> = emptyList(),
    val productCategories: List<String> = emptyList(),
    val customers: List<UUID> = emptyList(),
    val customerTiers: List<String> = emptyList(),
    val customerCategories: List<String> = emptyList(),
) {
    /**
     * Both bounds count as inclusive: if validFrom and validUntil are both day 10, then day 10 is
     * Active, day 9 is NotStarted and day 11 is Expired. A null validUntil never expires.
     */
    fun dateStatus(businessDate: LocalDate): CouponDateStatus = when {
        validFrom > businessDate -> CouponDateStatus.NotStarted
        validUntil != null && validUntil < businessDate -> CouponDateStatus.Expired
        else -> CouponDateStatus.Active
    }
}
