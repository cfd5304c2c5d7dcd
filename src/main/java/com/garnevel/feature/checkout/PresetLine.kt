package com.garnevel.feature.checkout

import java.math.BigDecimal

/** A preset line: product [code] and the [quantity] to add. */
data class PresetLine(
    val code: String,
    val quantity: BigDecimal,
)
