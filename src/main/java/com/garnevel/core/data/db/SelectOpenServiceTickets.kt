/*
 * Bundles a transactionId, an isActive Long, a linesJson string and a context string into one
 * value compared field by field.
 */
package com.garnevel.core.data.db

data class SelectOpenServiceTickets(
    val transactionId: String,
    val isActive: Long,
    val linesJson: String,
    val context: String
)
