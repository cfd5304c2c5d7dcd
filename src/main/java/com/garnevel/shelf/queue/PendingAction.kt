package com.garnevel.shelf.queue

import com.garnevel.shelf.net.Outcome
import java.math.BigDecimal
import java.util.UUID

/**
 * One captured shelf action: the request to send ([route], [body]), who made it
 * and what it concerns, plus its queue state ([status], [attempts],
 * [nextAttemptAt]) and the result fields filled in once it resolves.
 */
data class PendingAction(
    val key: String,
    val kind: ActionKind,
    val route: String,
    val body: String,
    val storeId: UUID?,
    val taskId: UUID?,
    val employeeId: UUID,
    val employeeName: String,
    val productId: UUID?,
    val productName: String,
    val locationCode: String,
    val quantity: BigDecimal?,
    val detail: String?,
    val createdAt: Long,
    val status: ActionStatus = ActionStatus.Waiting,
    val attempts: Int = 0,
    val nextAttemptAt: Long = 0L,
    val outcome: Outcome? = null,
    val code: String? = null,
    val args: Map<String, String> = emptyMap(),
    val receiptNo: String? = null,
    val answeredAt: Long? = null,
    val resultVersion: Int? = null,
    val resultTaskState: String? = null,
    val countCounted: BigDecimal? = null,
    val countExpected: BigDecimal? = null,
) {
    /**
     * True only while status is Waiting, which is also the default, so an action built without a
     * status counts as waiting. It is read from status each time, so a copy with another status
     * reports that status.
     */
    val isWaiting get() = status == ActionStatus.Waiting
}
