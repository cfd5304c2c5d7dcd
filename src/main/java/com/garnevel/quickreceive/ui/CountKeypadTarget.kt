package com.garnevel.quickreceive.ui

import java.math.BigDecimal

/**
 * One openable keypad field: the field caption and product name, the value the buffer starts
 * from, the limits for that value, and the callback the keypad applies the entered value with.
 */
internal data class CountKeypadTarget(
    val caption: String,
    val productName: String,
    val initial: String,
    val limits: CountLimits,
    val apply: (BigDecimal) -> Unit,
)
