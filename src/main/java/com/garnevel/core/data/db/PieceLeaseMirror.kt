package com.garnevel.core.data.db

/**
 * GrantedElapsedMillis only compares within the same BootId, because elapsed clocks restart at
 * boot.
 */
data class PieceLeaseMirror(
    val LeaseId: String,
    val PieceId: String,
    val ProductId: String?,
    val GrantedAt: String,
    val GrantedElapsedMillis: Long,
    val BootId: String,
    val DurationSeconds: Long,
    val ReleasedAt: String?,
    val ReleaseReason: String?,
)
