package com.garnevel.core.litemenu

/** A read dish as a review row; [key] identifies the row. */
data class ReadRow(
    val key: Int,
    val name: String,
    val price: String,
    val category: String?,
    val check: Boolean,
    val include: Boolean = true,
)
