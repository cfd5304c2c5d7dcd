package com.garnevel.fullservice.lite.ui.tables

import java.math.BigDecimal

/**
 * Data class equality covers every field, so a changed total, count or seat time makes a different
 * value.
 */
data class FloorTable(
    val no: String,
    val occupied: Boolean,
    val total: BigDecimal = BigDecimal.ZERO,
    val items: Int = 0,
    /** Epoch millis when this table was seated, if known. */
    val seatedAtMs: Long? = null,
)
