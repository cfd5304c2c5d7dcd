package com.garnevel.feature.refund

/** A receipt's refund state. */
enum class ReceiptRefund {
    /**
     * Set by refundStatus; FULL only when every line's returnable quantity is zero.
     */
    NONE, PARTIAL, FULL,
}
