/*
 * Bundles a lease's ids, grant time, boot id, seconds-long duration and release details; product
 * and reason may be null.
 */
package com.garnevel.core.data.db

data class SelectReleasedUnacked(
    val leaseId: String,
    val pieceId: String,
    val productId: String?,
    val grantedAt: String,
    val grantedElapsedMillis: Long,
    val bootId: String,
    val durationSeconds: Long,
    val releasedAt: String,
    val releaseReason: String?,
)
