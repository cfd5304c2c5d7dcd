/*
 * Wraps one nullable String, maxNo; callers must handle null before using it.
 */
package com.garnevel.core.data.db

data class SelectMaxTicketNoForTill(
    val maxNo: String?,
)
