/*
 * Immutable value type holding one compliance log row, with equality and copying supplied by the
 * data class.
 */
package com.garnevel.core.data.db

@Suppress("PropertyName")
data class ComplianceLogMirror(
    val complianceLogId: String,
    val ticketId: String,
    val productId: String,
    val action: String,
    val json: String,
    val drained: Long,
    val batchNo: String
)
