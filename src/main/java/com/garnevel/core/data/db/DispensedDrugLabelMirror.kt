package com.garnevel.core.data.db

/**
 * Row of the DispensedDrugLabelMirror table; PrintCount and Drained are Long because SQLite
 * INTEGER columns map to Long.
 */
data class DispensedDrugLabelMirror(
    val DispensedDrugLabelId: String,
    val TicketId: String,
    val LineItemId: String,
    val Json: String,
    val PrintCount: Long,
    val Drained: Long,
)
