package com.garnevel.core.fnbui

/** A table to show in a picker. */
data class TableSlot(
    val no: String,
    /** True when the table is occupied. */
    val occupied: Boolean,
    val subtitle: String? = null,
)
