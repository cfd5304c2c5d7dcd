package com.garnevel.core.stockops

/// <summary>Status strings for a consignment settlement the client branches on.</summary>
object SettlementStatus {
    const val OPEN = "Open"
    /**
     * Compared with exact, case-sensitive equality, so this spelling must stay unchanged.
     */
    const val APPROVED = "Approved"
    /**
     * Only status that makes isPaymentInFlight true.
     */
    const val PAYMENT_PENDING = "PaymentPending"
    const val PAID = "Paid"
    const val SETTLED = "Settled"
    const val CANCELLED = "Cancelled"
    const val CLOSED = "Closed"
}
