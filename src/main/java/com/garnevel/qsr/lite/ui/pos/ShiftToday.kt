package com.garnevel.qsr.lite.ui.pos

import java.math.BigDecimal
import java.time.Duration

/** “Today so far” figures for the shift. */
data class ShiftToday(
    val orders: Int,
    val takings: BigDecimal,
    val averageWait: Duration?,
    val perHour: List<HourCount>,
)
