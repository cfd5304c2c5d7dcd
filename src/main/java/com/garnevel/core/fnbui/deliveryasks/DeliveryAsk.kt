package com.garnevel.core.fnbui.deliveryasks

import java.time.OffsetDateTime
import java.util.UUID

/**
 * UI model of a delivery ask.
 *
 * secondsLeft is a live countdown relative to receivedAtMs.
 */
data class DeliveryAsk(
    val id: UUID,
    val status: String,                  // "Asking" while the ask is still actionable
    val customerName: String = "",
    val dropArea: String? = null,
    val distanceKm: Double? = null,
    val basketSen: Long? = null,
    val orderId: UUID? = null,
    val orderNo: String? = null,
    val currency: String? = null,
    val askedAt: OffsetDateTime? = null,
    val answerBy: OffsetDateTime? = null,
    val secondsLeft: Int = 0,
    val suggestedFeeSen: Int = 0,
    val feeSen: Int? = null,
    val etaMinutes: Int? = null,
    val answeredAt: OffsetDateTime? = null,
    val quoteUntil: OffsetDateTime? = null,
    val usedOrderId: UUID? = null,
    val receivedAtMs: Long = 0L,
) {
    val isAsking: Boolean get() = status == "Asking"

    /** Remaining response budget at nowMs — counts down locally from the received countdown. */
    fun secondsLeftAt(nowMs: Long): Int {
        // Any status other than "Asking" reports no time left, whatever countdown was stored.
        if (!isAsking) return 0
        // A clock reading before receivedAtMs counts as zero elapsed, so the countdown never
        // grows. Division floors, so 2,999 ms counts as 2 s.
        val elapsedSec = ((nowMs - receivedAtMs).coerceAtLeast(0) / 1000L).toInt()
        // Never negative: with 30 seconds received and 45 elapsed, this returns 0 rather than -15.
        return (secondsLeft - elapsedSec).coerceAtLeast(0)
    }

    /** True when this ask can still be answered (Asking and not expired at nowMs). */
    fun openAt(nowMs: Long): Boolean = isAsking && secondsLeftAt(nowMs) > 0
}
