/*
 * Holds one lease row: piece, grant time, elapsed millis and boot id, duration, and optional
 * release details.
 */
package com.garnevel.core.data.db

data class PieceLeaseMirror(
    val leaseId: String,
    val pieceId: String,
    val productId: String?,
    val grantedAt: String,
    val grantedElapsedMillis: Long,
    val bootId: String,
    val durationSeconds: Long,
    val releasedAt: String?,
    val releaseReason: String?,
)
