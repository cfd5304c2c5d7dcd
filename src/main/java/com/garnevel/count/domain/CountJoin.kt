package com.garnevel.count.domain

import java.time.LocalDate

/**
 * The stock-take in progress that this session joins: where it starts and which
 * of its dates lie before the closing date. [joinedDates] excludes the day being
 * counted.
 */
data class CountJoin(
    val joinsFrom: LocalDate,
    val joinedDates: List<LocalDate>,
) {
    val dayNumber get() = joinedDates.size + 1

    companion object {
        /**
         * Dates on or after the closing date are dropped. For example, dates 1, 2, 3 closing on 3
         * keep 1 and 2, so dayNumber is 3.
         */
        fun of(progress: StockTakeInProgress, closingDate: LocalDate): CountJoin =
            CountJoin(
                joinsFrom = progress.from,
                joinedDates = progress.dates.filter { it < closingDate }.sorted(),
            )
    }
}
