package com.garnevel.count.domain

import java.time.LocalDate

/** A count to resume: the earliest and latest dates counted, with its counts and products. */
data class StockTakeInProgress(
    val from: LocalDate,
    val latestDate: LocalDate,
    val dates: List<LocalDate>,
    val counts: Int,
    val products: Int,
)
