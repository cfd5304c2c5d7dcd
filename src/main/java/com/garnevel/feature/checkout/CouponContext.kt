/*
 * Groups store, customer, date, time, channel, delivery and usage figures into one immutable
 * value.
 */
package com.garnevel.feature.checkout

import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.OrderChannel
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID

/**
 * Only businessDate and businessTime have no default and must be supplied; discount and usage
 * counts start at zero.
 */
data class CouponContext(
    val storeId: UUID? = null,
    val customerId: UUID? = null,
    val customerTier: String? = null,
    val customerCategory: String? = null,
    val businessDate: LocalDate,
    val businessTime: LocalTime,
    val ticketDiscount: BigDecimal = BigDecimal.ZERO,
    val channel: OrderChannel? = null,
    val delivery: DeliveryOptions? = null,
    val usageCount: Int = 0,
    val dailyUsageCount: Int = 0,
)
