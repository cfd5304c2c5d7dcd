package com.garnevel.feature.checkout

import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentAuditLog
import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptStatus
import com.garnevel.core.model.TicketStatus
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * PaymentCorrection — re-tender a closed receipt by **voiding its live
 * tender lines and adding new ones**, in one unit.
 *
 *  - every live tender line is **voided** — flipped `Void`;
 *  - the replacement tender is rung as new `Completed` lines;
 *  - one `PaymentAuditLog` per touched line (void out, sale in).
 *
 * The new tender has to total the receipt before anything is allowed to
 * be voided.
 *
 * Pure Kotlin: the caller supplies UUIDs and the tender draft.
 */
object TenderCorrection {

    /** `PaymentAuditLog.source` for an in-store tender correction. */
    const val SOURCE = "PaymentCorrection"

    /**
     * A remainder strictly under 0.01 counts as paid. With a total of 10.00, entries summing to
     * 9.995 pass, but 9.99 leaves 0.01 and fails.
     */
    private val TOLERANCE = BigDecimal("0.01")

    private val EMPTY_UUID = UUID(0L, 0L)

    /** One tender line being rung after the void. */
    data class Entry(
        val paymentTypeId: UUID,
        val name: String,
        val code: String,
        val channel: PaymentChannel,
        val amount: BigDecimal,
    )

    /** Why the activity refuses to start, so it can say one useful thing. */
    enum class Refusal {
        /** The receipt is void or has no live payment left. */
        NothingToCorrect,

        /**
         * The replacement tender doesn't add up to the receipt, so this is
         * caught before anything is touched.
         */
        AmountMismatch,

        /** No reason was given. */
        ReasonRequired,
    }

    data class Result(
        /** Flipped to `Void`. */
        val voided: List<Payment>,
        /** Newly rung, in the till of the voided lines. */
        val created: List<Payment>,
        val auditLogs: List<PaymentAuditLog>,
    )

    /** The lines a correction is allowed to touch: everything not already `Void`. */
    fun livePayments(receipt: Receipt): List<Payment> =
        receipt.payments.filter { it.status != TicketStatus.Void }

    /**
     * Which payment types the replacement tender may choose from. Outside
     * split mode, with exactly one live line, the types matching its method
     * are left out — unless that would leave none.
     */
    fun selectableTypes(
        paymentTypes: List<PaymentType>,
        live: List<Payment>,
        splitMode: Boolean,
    ): List<PaymentType> {
        if (splitMode) return paymentTypes
        // Zero live lines, or more than one, give `null` here, so the full list is returned.
        val liveTender = live.singleOrNull()
            ?: return paymentTypes
        // Despite its name, this holds the types that differ from the live line's method.
        val sameMethod = paymentTypes.filterNot { isSameMethod(it, liveTender) }
        // Never leave an empty menu; keep the full one instead.
        return sameMethod.ifEmpty { paymentTypes }
    }

    /** Whether [type] is the method [payment] was rung with. */
    fun isSameMethod(type: PaymentType, payment: Payment): Boolean =
        when {
            // Type ids decide whenever both sides carry one. The case-insensitive code match is
            // used otherwise, and a blank payment code never matches.
            payment.paymentTypeId != EMPTY_UUID &&
                type.paymentTypeId != EMPTY_UUID ->
                type.paymentTypeId == payment.paymentTypeId
            // Without type ids on both sides, only the code identifies it.
            payment.code.isNotBlank() -> type.code.equals(payment.code, ignoreCase = true)
            else -> false
        }

    /** What still has to be rung for the receipt to be fully tendered. */
    fun splitRemaining(receiptTotal: BigDecimal, entries: List<Entry>): BigDecimal {
        // A negative result means overpaid. A total of 25.00 with entries 10.00 and 15.50 gives
        // -0.50.
        val placed = entries.fold(BigDecimal.ZERO) { sum, entry -> sum + entry.amount }
        return receiptTotal - placed
    }

    /**
     * An empty entry list never adds up, even against a zero total.
     */
    fun addsUp(receiptTotal: BigDecimal, entries: List<Entry>): Boolean =
        entries.isNotEmpty() && splitRemaining(receiptTotal, entries).abs() < TOLERANCE

    /**
     * @param fallbackTillId tillId to stamp on the new lines when no live
     *   payment to void carries one.
     */
    fun build(
        receipt: Receipt,
        live: List<Payment>,
        entries: List<Entry>,
        supervisorId: UUID?,
        supervisorName: String,
        reason: String,
        now: OffsetDateTime,
        newId: () -> UUID,
        fallbackTillId: UUID = EMPTY_UUID,
    ): Pair<Result?, Refusal?> {
        // The checks run before any `newId()` call, so a refusal uses up no ids. When several
        // checks fail, the first one listed is the one reported.
        if (receipt.status == ReceiptStatus.Void || live.isEmpty()) {
            return null to Refusal.NothingToCorrect
        }
        if (!addsUp(receipt.totalAfterTax, entries)) {
            return null to Refusal.AmountMismatch
        }
        // The trimmed reason is what the audit logs get, and a whitespace-only reason is refused.
        val reason = reason.trim()
        if (reason.isEmpty()) {
            return null to Refusal.ReasonRequired
        }

        // New lines go to the till of the first live payment that has one.
        val tillId = live.firstOrNull { it.salesTillId != EMPTY_UUID }?.salesTillId
            ?: fallbackTillId

        val audits = mutableListOf<PaymentAuditLog>()

        // Void audits are appended before sale audits, each group in input order.
        val voided = live.map { payment ->
            audits += audit(
                newId(), payment.paymentId, receipt, supervisorId, supervisorName, reason,
                "Completed", "Void", now,
            )
            payment.copy(status = TicketStatus.Void)
        }

        // Each entry calls `newId()` twice: first for the payment id, then for its audit. Two live
        // lines and one entry use four ids in all.
        val created = entries.map { entry ->
            val paymentId = newId()
            audits += audit(
                newId(), paymentId, receipt, supervisorId, supervisorName, reason,
                "New", "Completed", now,
            )
            // The amount is also passed as tendered, so a new line records no change given.
            Payment(
                paymentId,
                entry.paymentTypeId,
                receipt.ticketId, receipt.receiptId,
                tillId,
                entry.name,
                entry.code,
                receipt.date,
                now, entry.amount, entry.amount,
                TicketStatus.Completed,
                paymentChannel = entry.channel,
            )
        }

        // Exactly one side of the pair is non-null.
        return Result(voided = voided, created = created, auditLogs = audits) to null
    }

    private fun audit(
        paymentAuditLogId: UUID,
        paymentId: UUID,
        receipt: Receipt,
        supervisorId: UUID?,
        supervisorName: String,
        reason: String,
        previousStatus: String,
        newStatus: String,
        now: OffsetDateTime,
    ): PaymentAuditLog =
        PaymentAuditLog(
            paymentAuditLogId, paymentId, previousStatus, newStatus, SOURCE, receipt.no,
            supervisorId, supervisorName, reason,
            timestamp = now,
        )
}
