package com.garnevel.core.sync

import com.garnevel.core.wire.ClosedTillRefundConflict

/**
 * What the server answered for one submitted batch.
 *
 * [conflict] carries a closed-till refund conflict reported with a `409`.
 * [supersededStockTakeCount] is how many submitted stock takes the server superseded.
 * [closedTillNos] names the tills reported as closed by this response.
 * [timedOut] marks a response that timed out.
 */
data class DrainOutcome(
    val accepted: Boolean,
    val httpStatus: Int = 0,
    val conflict: ClosedTillRefundConflict? = null,
    val supersededStockTakeCount: Int = 0,
    /** Error detail text, if any. */
    val detail: String? = null,
    val closedTillNos: List<String> = emptyList(),
    val timedOut: Boolean = false,
) {
    /** One-line description of the outcome. */
    fun describe(): String = when {
        // Timeout is checked first, so a timed-out outcome always reads as a timeout, whatever its
        // status. Status 0 otherwise means no response arrived.
        timedOut -> TIMEOUT_DESCRIPTION
        httpStatus == 0 -> "no response (offline or timed out)"
        // A null or blank detail gives just the status, e.g. "HTTP 500".
        detail.isNullOrBlank() -> "HTTP $httpStatus"
        else -> "HTTP $httpStatus: $detail"
    }

    companion object {
        /** The [describe] text for a timed-out response. */
        const val TIMEOUT_DESCRIPTION = "server response timed out"

        fun ok(superseded: Int = 0, closedTillNos: List<String> = emptyList()) =
            DrainOutcome(accepted = true, httpStatus = 200, supersededStockTakeCount = superseded, closedTillNos = closedTillNos)
        fun rejected(status: Int, detail: String? = null) = DrainOutcome(accepted = false, httpStatus = status, detail = detail)
        /**
         * A null conflict still yields a 409 rejection, with no detail, described as "HTTP 409".
         */
        fun conflict(c: ClosedTillRefundConflict?) = DrainOutcome(accepted = false, httpStatus = 409, conflict = c, detail = c?.message)
    }
}
