package com.garnevel.feature.printing

/** One choosable thermal paper width and its column count. */
data class ThermalPaperWidth(
    val label: String,
    val columns: Int,
)
