/*
 * Bundles one product's physical count, moved-in and moved-out quantities, counted unit, closing
 * date and offset-bearing count time.
 */
package com.garnevel.count.ui.count

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime

data class RollBackSummary(
    val productName: String,
    val physicalCount: BigDecimal,
    val movedIn: BigDecimal,
    val movedOut: BigDecimal,
    val countedUnit: BigDecimal,
    val closingDate: LocalDate,
    val countedAt: OffsetDateTime,
)
