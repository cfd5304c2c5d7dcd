@file:JvmName("ReturnBuilderKt")

package com.garnevel.feature.refund

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.TicketStatus
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/** The payment code of a trade-in leg. Compared case-insensitively. */
const val TRADE_IN_CODE: String = "TRADEIN"

/**
 * Second precision with no zone, so the caller must pass a time already in the wanted offset.
 */
internal val RET_STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

/**
 * Spreads [amount] over the sale's non-revoked, positive, non-trade-in payments in their order, refunding
 * each up to its own amount. Whatever those payments don't cover is refunded as a cash leg.
 */
fun exchangeRefundPayments(
    original: Receipt,
    amount: BigDecimal,
    returnedTill: SalesTill,
    now: OffsetDateTime,
    newId: () -> UUID,
): List<Payment> {
    // Example: amount 30 over a card payment of 20 and a voucher of 15 gives refunds of 20 and 10.
    // Trade-in legs are excluded, so trade-in value is never paid back as trade-in.
    val legs = ArrayList<Payment>()
    val cashLegs = original.payments.filter {
        !it.isRevoked && it.amount.signum() > 0 && !it.code.equals(TRADE_IN_CODE, ignoreCase = true)
    }
    var remaining = amount
    for (payment in cashLegs) {
        // Stops once covered, so later payments get no zero-amount legs.
        if (remaining.signum() <= 0) break
        val take = payment.amount.min(remaining)
        legs += refundLeg(newId, original, returnedTill, now, payment, take)
        remaining -= take
    }
    // The part not covered by real payments is refunded as cash.
    if (remaining.signum() > 0) {
        // Payments totalling 25 against 30 leave 5 here, refunded as cash.
        legs += refundLeg(newId, original, returnedTill, now, null, remaining)
    }
    return legs
}

/**
 * A null payment produces a cash leg with EMPTY_UUID as its type.
 */
private fun refundLeg(
    newId: () -> UUID,
    receipt: Receipt,
    till: SalesTill,
    time: OffsetDateTime,
    payment: Payment?,
    decimal: BigDecimal,
) = Payment(
    paymentId = newId(),
    paymentTypeId = payment?.paymentTypeId ?: EMPTY_UUID,
    ticketId = receipt.ticketId, receiptId = receipt.receiptId, salesTillId = till.salesTillId,
    name = payment?.name ?: "Cash", code = payment?.code ?: "CASH",
    date = time.toLocalDate(), timestamp = time,
    amount = decimal, tendered = decimal, status = TicketStatus.Completed,
    paymentChannel = payment?.paymentChannel ?: PaymentChannel.Cash,
)
