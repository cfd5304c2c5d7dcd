/*
 * Enumerates three problem kinds that can be reported for a refund request.
 */
package com.garnevel.core.refundapproval

enum class RefundRequestProblem {
    OFFLINE,

    UNAUTHORIZED,

    SERVER_ERROR,
}
