package com.garnevel.core.data

import java.time.OffsetDateTime
import java.util.UUID

/** A granted piece lease with just enough fields to evaluate expiry. */
data class PieceLease(
  val leaseId: UUID,
  val pieceId: UUID,
  val productId: UUID?,
  val grantedAt: OffsetDateTime,
  val grantedElapsedMillis: Long,
  val bootId: String,
  val durationSeconds: Long,
  val releasedAt: OffsetDateTime? = null,
  val releaseReason: String? = null,
) {
  /**
   * Elapsed/boot-anchored expiry. A lease is also dead if it was released, the boot changed, or
   * time moved backwards.
   */
  fun isLive(nowElapsedMillis: Long, currentBootId: String): Boolean {
    if (releasedAt != null || bootId != currentBootId) return false
    // A reading earlier than the grant cannot come from the same clock run, so the lease is dead.
    if (nowElapsedMillis < grantedElapsedMillis) return false
    // The bound is strict: 30 s granted at 1,000 ms is live at 30,999 and dead at 31,000.
    return nowElapsedMillis - grantedElapsedMillis < durationSeconds * 1000
  }

  /** Whole seconds of reservation left, clamped at zero. */
  fun secondsLeft(nowElapsedMillis: Long): Long =
    (durationSeconds - (nowElapsedMillis - grantedElapsedMillis) / 1000).coerceAtLeast(0)
}
