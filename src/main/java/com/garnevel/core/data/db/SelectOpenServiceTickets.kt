package com.garnevel.core.data.db

/**
 * LinesJson and Context are raw strings; nothing here checks that they are valid JSON.
 */
data class SelectOpenServiceTickets(
    val TransactionId: String,
    val IsActive: Long,
    val LinesJson: String,
    val Context: String
)
