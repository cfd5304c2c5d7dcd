/*
 * Pairs a reserve outcome with an optional request, problem kind and HTTP status, each defaulting
 * to null.
 */
package com.garnevel.core.refundapproval

data class RefundReserveAnswer(
    val outcome: RefundReserveOutcome,
    val request: RefundRequestInfo? = null,
    val problem: RefundRequestProblem? = null,
    val httpStatus: Int? = null,
)
