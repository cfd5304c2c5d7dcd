/*
 * Row value pairing an interaction id and JSON with a Long isActive column.
 */
package com.garnevel.core.data.db

data class DrugInteractionMirror(
    val drugInteractionId: String,
    val json: String,
    val isActive: Long,
)
