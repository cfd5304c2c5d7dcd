/*
 * Pairs a product id with an earlier count's total and its latest day.
 */
package com.garnevel.count.domain

import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

data class EarlierCount(val productId: UUID, val total: BigDecimal, val latestDay: LocalDate)
