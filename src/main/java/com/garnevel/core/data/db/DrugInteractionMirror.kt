package com.garnevel.core.data.db

/**
 * IsActive is a Long rather than Boolean, matching an SQLite INTEGER column.
 */
data class DrugInteractionMirror(
    val DrugInteractionId: String,
    val Json: String,
    val IsActive: Long,
)
