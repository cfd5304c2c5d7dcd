package com.garnevel.feature.till

import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.CashMovementType
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.model.TillClosurePaymentSummary
import com.garnevel.core.model.TillTotals
import java.math.BigDecimal
import java.util.UUID

/**
 * Shared net till payment totals for cash up/down and expected-close reconciliation.
 */
object TillPaymentTotals {

    /** Cash movement category for app order cash. */
    const val APP_ORDER_CASH: String = "AppOrderCash"
    /**
     * Matched ignoring case, so "cash" and "Cash" entries also sort first.
     */
    const val CASH_CODE: String = "CASH"

    /**
     * Void sales are excluded and refunds count as negative takings. The transaction count comes
     * from distinct line-item receipts, not from payments.
     */
    fun of(
        payments: List<Payment>,
        returnedReceipts: List<ReturnedReceipt> = emptyList(),
        paymentTypes: List<PaymentType> = emptyList(),
        lineItems: List<LineItem> = emptyList(),
    ): TillTotals {
        val breakdown = breakdownOf(netPaymentsOf(payments, returnedReceipts), paymentTypes)
        // Summed from the breakdown, so refunds reduce the total. For example, a 10 sale and a 3
        // refund give 7.
        val totalCollected = breakdown.fold(BigDecimal.ZERO) { acc, item -> acc + item.amount }
        return TillTotals(
            totalCollected = totalCollected,
            payments = breakdown,
            transactionCount = transactionCountOf(lineItems),
        )
    }

    /**
     * Adds the positive app order cash-in movements of the given sales till to the totals,
     * counting each movement as a transaction.
     */
    fun withAppOrderCash(
        totals: TillTotals,
        movements: List<CashMovement>,
        salesTillId: UUID,
    ): TillTotals {
        // Only positive cash-in movements of this category for this till count. Zero or negative
        // amounts are skipped.
        val matching = movements.filter {
            it.salesTillId == salesTillId &&
                it.type == CashMovementType.CashIn &&
                it.category == APP_ORDER_CASH &&
                it.amount.signum() > 0
        }
        if (matching.isEmpty()) return totals
        val appOrderCash = matching.fold(BigDecimal.ZERO) { acc, item -> acc + item.amount }
        // The cash goes into both the overall and the app-order figures, and each movement adds
        // one to both counts.
        return totals.copy(
            totalCollected = totals.totalCollected + appOrderCash,
            transactionCount = totals.transactionCount + matching.size,
            appOrderCash = totals.appOrderCash + appOrderCash,
            appOrderCashCount = totals.appOrderCashCount + matching.size,
        )
    }

    /**
     * Receipts are counted once each, ignoring EMPTY_UUID. For example, three lines across two
     * receipts give 2.
     */
    fun transactionCountOf(lineItems: List<LineItem>): Int = lineItems
        .asSequence()
        .map { it.receiptId }
        .filter { it != EMPTY_UUID }
        .distinct()
        .count()

    internal fun netPaymentsOf(
        payments: List<Payment>,
        returnedReceipts: List<ReturnedReceipt>,
    ): List<Payment> {
        // Only Void is excluded; every other status counts as takings.
        val saleTakings = payments.filter { it.status != TicketStatus.Void }
        // Zero refunds are dropped. The rest are negated whatever their recorded sign, so 5 or -5
        // both become -5.
        val returnTakings = returnedReceipts
            .flatMap { it.refundPayments }
            .filter { it.amount.signum() != 0 }
            .map { refundEntryOf(it) }
        return saleTakings + returnTakings
    }

    /**
     * Groups payments by payment type id, normalized code and name. [paymentTypeLookup] maps a
     * PaymentType id to its master-data metadata, which overrides the recorded code, name and
     * channel when present. Cash entries sort first, then by name.
     */
    internal fun breakdownOf(
        netPayments: List<Payment>,
        paymentTypeLookup: Map<UUID, PaymentType>,
    ): List<TillClosurePaymentSummary> = netPayments
        .groupBy { Triple(it.paymentTypeId, normalizeCode(it.code), it.name) }
        .map { (key, entries) ->
            val type = paymentTypeLookup[key.first]
            // groupBy never produces an empty group, so first() cannot throw. Without master data,
            // the channel comes from the group's first entry.
            val snapshot = entries.first()
            TillClosurePaymentSummary(
                paymentTypeId = key.first,
                code = type?.code ?: key.second,
                name = type?.name ?: key.third,
                amount = entries.fold(BigDecimal.ZERO) { acc, item -> acc + item.amount },
                paymentChannel = type?.paymentChannel ?: snapshot.paymentChannel,
                color = type?.color,
                imageStoreId = type?.imageStoreId,
                iconClass = type?.iconClass,
            )
        }
        .sortedWith(compareByDescending<TillClosurePaymentSummary> { it.code.equals(CASH_CODE, ignoreCase = true) }
            .thenBy { it.name })

    /**
     * Builds the payment type lookup by id, keeping the first row for each id, and delegates to
     * [breakdownOf].
     */
    internal fun breakdownOf(
        netPayments: List<Payment>,
        paymentTypes: List<PaymentType>,
    ): List<TillClosurePaymentSummary> = breakdownOf(
        netPayments,
        paymentTypes.groupBy { it.paymentTypeId }.mapValues { (_, rows) -> rows.first() },
    )

    /**
     * Null becomes an empty code, and case and surrounding spaces are ignored. That makes " cash"
     * and "CASH" the same group.
     */
    internal fun normalizeCode(code: String?): String = (code ?: "").trim().uppercase()

    /** A refund payment as a negative takings entry. */
    internal fun refundEntryOf(payment: Payment): Payment =
        payment.copy(amount = payment.amount.abs().negate())
}
