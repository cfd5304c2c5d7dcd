package com.garnevel.core.data

import com.garnevel.core.model.Payment
import java.math.BigDecimal
import java.util.UUID

/**
 * Observes cash operations: prepared inside the caller's transaction and
 * notified once that transaction has committed.
 */
public interface CashOperationObserver {
    /** Cash-relevant amount of a payment set. */
    public fun cashAmount(payments: List<Payment>): BigDecimal = payments.physicalCashAmount()

    /**
     * Called inside the caller's transaction; returns the event id to pass
     * to [committed].
     *
     * @param trigger Trigger recorded for the operation.
     * @param operationId Identifier of the cash operation.
     */
    public fun prepare(
        trigger: String,
        operationId: String,
        tillId: UUID?,
        cashierId: UUID?,
        amount: BigDecimal,
        note: String? = null,
    ): UUID?

    /** Called after commit with the id returned by [prepare]. */
    public fun committed(eventId: UUID?)

    /**
     * Has no default body, so every implementation must provide it.
     */
    public fun requireResolved()
}
