/*
 * Describes an extra delivery charge of a fixed amount that can be switched off through isActive,
 * with an optional list of weekdays and time window.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.LocalTime

data class DeliverySurcharge(
    val deliverySurchargeId: java.util.UUID = java.util.UUID.randomUUID(),
    val name: String = "",
    val kind: DeliverySurchargeKind = DeliverySurchargeKind.Peak,
    val isActive: Boolean = true,
    val amount: BigDecimal = BigDecimal.ZERO,
    val days: List<DayOfWeek> = emptyList(),
    val startTime: LocalTime? = null,
    val endTime: LocalTime? = null
)
