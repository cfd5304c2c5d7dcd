package com.garnevel.core.litemenu

import java.math.BigDecimal

/** One dish read from a menu photo. */
data class ReadDish(
    val name: String,
    val category: String?,
    val price: BigDecimal?,
    val check: Boolean,
)
