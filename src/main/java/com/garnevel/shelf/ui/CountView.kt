/*
 * Immutable value holding a decimal count, an optional expected decimal, two flags and an optional
 * receipt number.
 */
package com.garnevel.shelf.ui

import java.math.BigDecimal

data class CountView(
    val counted: BigDecimal,
    val expected: BigDecimal?,
    val review: Boolean,
    val pending: Boolean,
    val receiptNo: String?,
)
