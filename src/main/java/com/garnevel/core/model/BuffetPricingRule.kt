/*
 * Prices one guest category of a package for a day type and time slot, plus an overtime rate,
 * defaulting to all day.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class BuffetPricingRule(
    val buffetPricingRuleId: UUID,
    val buffetPackageId: UUID = EMPTY_UUID,
    val buffetGuestCategoryId: UUID = EMPTY_UUID,
    val dayType: String = "Weekday",
    val timeSlot: String = BuffetTimeSlots.ALL_DAY,
    val price: BigDecimal = BigDecimal.ZERO,
    val overtimeRate: BigDecimal = BigDecimal.ZERO
)
