/*
 * Lists the three reserve results carried by RefundReserveAnswer.outcome.
 */
package com.garnevel.core.refundapproval

enum class RefundReserveOutcome {
    RESERVED,

    REFUSED,

    PROBLEM,
}
