/*
 * Models four ways a completion can end: complete with a receipt number, sent for review, waiting
 * on queued actions to sync, or refused with the action involved.
 */
package com.garnevel.shelf.domain

import com.garnevel.shelf.queue.PendingAction
import java.math.BigDecimal

sealed interface Completion {
    data class Complete(
        val receiptNo: String,
        val placed: BigDecimal?,
        val counted: BigDecimal?,
        val answeredAt: Long? = null,
    ) : Completion
    data class Review(val receiptNo: String?, val counted: BigDecimal?, val expected: BigDecimal?) : Completion
    data class PendingSync(val waiting: List<PendingAction>, val confirmed: List<PendingAction>) : Completion
    data class Refused(val action: PendingAction) : Completion
}
