package com.garnevel.core.model

import java.math.BigDecimal

/**
 * Bakery (made-to-order) capacity and policy settings for one store: daily
 * capacity, hold window, minimum notice, deposit percentage and default item
 * capacity. Every field has a default so an empty config still yields usable
 * settings.
 */
data class StoreBakerySettings(
    val dailyCapacityUnits: BigDecimal = BigDecimal("8"),
    val holdHours: Int = 48,
    val minLeadDays: Int = 2,
    val depositPercent: BigDecimal = BigDecimal("30"),
    val defaultCapacityUnits: BigDecimal = BigDecimal.ONE,
)
