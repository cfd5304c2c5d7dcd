package com.garnevel.core.refundapproval

/**
 * The whole of the refund-approval flow on one screen, as DATA.
 *
 * [holdsRefund] and [submitsRequest] derive what the flow allows from this one value.
 */
data class RefundApproval(
    /** Whether the device submits refunds for approval instead of making them. */
    val mode: Boolean = false,
    /** The refund request this flow is about, if any. */
    val request: RefundRequestInfo? = null,
    /** The last answer could not reach the server. */
    val offline: Boolean = false,
    /** A confirmation is in progress. */
    val confirming: Boolean = false,
    /** The last answer reported the request as not synced. */
    val notSynced: Boolean = false,
    /** Why the last attempt at asking for this line failed. */
    val problem: RefundRequestProblem? = null,
    /** The HTTP status that answer came with, when it was one. */
    val httpStatus: Int? = null,
    /** Whether the request state has been resolved for this visit. */
    val resolved: Boolean = false,
) {
    // A request the manager has already approved is just the answer, not another ask.
    val submitsRequest: Boolean get() = mode && request?.isApproved != true

    /** A request is out there and not yet answered — the "waiting on a decision" state. */
    val waiting: Boolean get() = submitsRequest && request?.isPending == true

    /** The approved request that goes out with the payment. */
    val approved: RefundRequestInfo? get() = request?.takeIf { mode && it.isApproved }

    // Until resolved, it is unknown whether the refund is held, so refuse instead of assuming either way.
    val holdsRefund: Boolean get() = !resolved || waiting

    /**
     * A held request was ANSWERED: the current state plus exactly what the answer came back with.
     */
    internal fun answered(answer: RefundRequestAnswer): RefundApproval = copy(
        offline = !answer.reachable,
        notSynced = answer.notSynced,
        problem = answer.problem,
        httpStatus = answer.httpStatus,
    )

    /**
     * The answer was LOST — the check could not even be made. Same shape as an unreachable answer.
     */
    internal fun unreachable(): RefundApproval = copy(
        offline = true,
        notSynced = false,
        problem = RefundRequestProblem.OFFLINE,
        httpStatus = null,
    )
}
