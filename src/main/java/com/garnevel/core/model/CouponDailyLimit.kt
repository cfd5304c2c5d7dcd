/*
 * Names one usage window by weekdays and optional start and end times, with an optional count cap.
 */
package com.garnevel.core.model

import java.time.DayOfWeek
import java.time.LocalTime

data class CouponDailyLimit(
    val name: String = "",
    val days: List<DayOfWeek> = emptyList(),
    val timeStarts: LocalTime? = null,
    val timeEnds: LocalTime? = null,
    val maxCount: Int? = null,
)
