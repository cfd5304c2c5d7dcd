package com.garnevel.core.refundapproval

/**
 * The outcome of looking up one refund request.
 *
 * When the server was not [reachable] and no [problem] is given, the problem
 * defaults to [RefundRequestProblem.OFFLINE].
 */
data class RefundRequestAnswer(
    val reachable: Boolean,
    val request: RefundRequestInfo? = null,
    val notSynced: Boolean = false,
    val problem: RefundRequestProblem? = if (reachable) null else RefundRequestProblem.OFFLINE,
    val httpStatus: Int? = null,
)
