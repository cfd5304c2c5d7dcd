package com.garnevel.core.data

import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.PaymentType
import java.math.BigDecimal
import java.util.UUID

/**
 * Observes cash operations: prepared inside the caller's transaction and
 * notified once that transaction has committed.
 */
public interface CashOperationObserver {
    /** Cash-relevant amount of a payment set. */
    public fun cashAmount(payments: List<Payment>): BigDecimal = physicalCashAmount(payments)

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

/**
 * The physical-cash portion of [payments]: keep only non-revoked payments
 * whose payment type is cash-like, and count only `amount` plus
 * `shoppingVoucherCashChange`.
 *
 * A payment's amount counts as cash when it is not voucher-backed and
 * either its own payment type, resolved through [paymentTypes], is on the
 * cash channel, or the type is unresolved and its code or name normalizes
 * to `CASH` (or both are blank and the payment's own channel is cash).
 * The voucher cash-change is always counted.
 */
fun physicalCashAmount(
    payments: List<Payment>,
    paymentTypes: List<PaymentType> = emptyList(),
): BigDecimal {
    // Total is never negative, since both the amount and the cash change are added as absolute
    // values.
    var sum = BigDecimal.ZERO
    payments.forEach { p ->
        if (p.isRevoked) return@forEach // revoked rows aren't till cash
        // Voucher-backed payments are never physical cash.
        val isVoucher = p.shoppingVoucherId != null
        // The payment's own type resolved through the catalog, classified by its channel.
        val type = paymentTypes.firstOrNull { it.paymentTypeId == p.paymentTypeId }
        val resolvedCash = type?.paymentChannel == PaymentChannel.Cash
        // Unresolved type: fall back to the payment's code/name, or its own channel when both are blank.
        val codes = listOf(p.code, p.name)
            .map { it.trim().uppercase() }
            .filter { it.isNotEmpty() }
        // A resolved type always wins, so a payment coded "CASH" whose catalog type is non-cash
        // adds no amount.
        val byCodeFallback = type == null && (
            "CASH" in codes || (codes.isEmpty() && p.paymentChannel == PaymentChannel.Cash)
        )
        val amt = if (
            !isVoucher && (resolvedCash || byCodeFallback)
        ) {
            // Refund rows count by size, so an amount of -5.00 adds 5.00.
            p.amount.abs()
        } else {
            BigDecimal.ZERO
        }
        // Change is added even when the amount is excluded: a voucher payment of 20 with change 3
        // adds 3.
        sum += amt + p.shoppingVoucherCashChange.abs()
    }
    return sum
}
