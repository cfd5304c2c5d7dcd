package com.garnevel.core.data.db

/**
 * Rows with IsDiscontinued 0 are the only ones selectActiveForStore returns.
 */
data class DiningTableMirror(
    val DiningTableId: String,
    val Json: String,
    val StoreId: String?,
    val No: String?,
    val Location: String?,
    val Seating: Long?,
    val IsDiscontinued: Long
)
