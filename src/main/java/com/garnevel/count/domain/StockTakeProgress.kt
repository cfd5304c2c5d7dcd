package com.garnevel.count.domain

import java.time.LocalDate
import java.time.OffsetDateTime

/** Today's date, any stock take still in progress, and when the last sale was made. */
data class StockTakeProgress(
    val today: LocalDate,
    val inProgress: StockTakeInProgress?,
    val lastSaleAt: OffsetDateTime?,
)
