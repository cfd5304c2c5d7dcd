/*
 * Expense entry with a category, an amount defaulting to zero, and an optional note.
 */
package com.garnevel.core.model

import java.math.BigDecimal

data class StallDayExpense(
    val category: String = "",
    val amount: BigDecimal = BigDecimal.ZERO,
    val note: String? = null,
)
