package com.garnevel.core.data

/**
 * An open service ticket: its transaction id, whether it is the active one,
 * its lines as JSON and its serialised context.
 */
data class StoredOpenServiceTicket(
    val transactionId: String,
    val isActive: Boolean,
    val linesJson: String,
    val context: String,
)
