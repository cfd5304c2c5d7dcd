package com.garnevel.core.data.db

/**
 * Only ProductId and ReleaseReason may be null; every other column is always set.
 */
data class SelectReleasedUnacked(
    val LeaseId: String,
    val PieceId: String,
    val ProductId: String?,
    val GrantedAt: String,
    val GrantedElapsedMillis: Long,
    val BootId: String,
    val DurationSeconds: Long,
    val ReleasedAt: String,
    val ReleaseReason: String?,
)
