package com.garnevel.core.data

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.requireShoppingVoucherMutable
import com.garnevel.feature.checkout.TenderCorrection
import java.time.OffsetDateTime

/**
 * Applies a [TenderCorrection.Result] to the sales store and enqueues the changes for drain.
 *
 * The enqueue is sequenced Payments → PaymentAuditLogs → Receipt.
 */
class TenderCorrectionWriter(
    private val sales: SalesStore,
    private val outbox: MessageOutbox,
) {
    /**
     * Persists [correction] onto [receipt] in one transaction and enqueues it for drain.
     * Returns the corrected receipt exactly as stored.
     */
    fun apply(
        receipt: Receipt,
        correction: TenderCorrection.Result,
        now: OffsetDateTime,
    ): Receipt = sales.db.transactionWithResult {
        // This is null when the receipt has not been stored yet, and the caller's receipt then
        // stands in for the guard.
        val current = sales.receipt(receipt.receiptId)

        // Union of the stored payments, the stored receipt's payments and the caller's payments,
        // deduplicated by payment id (first occurrence wins).
        val dbPayments = sales.paymentsByReceipt(receipt.receiptId)
        // Concatenation order sets precedence: stored payment rows beat the stored receipt's list,
        // which beats the caller's list.
        val stored = (dbPayments + (current?.payments ?: emptyList()) + receipt.payments)
            .distinctBy { it.paymentId }
        // Guard the saved image as well.
        ((current ?: receipt).copy(payments = stored)).requireShoppingVoucherMutable()

        // Voided payments are upserted and enqueued before created ones.
        val changed = correction.voided + correction.created

        // Replace (insert OR update) the payments.
        for (p in changed) {
            sales.upsertPayment(p)
            // Every changed payment is enqueued before any audit log or the receipt.
            outbox.enqueueForDrain(ENTITY_PAYMENT, p.paymentId.toString(), ENTITY_PAYMENT, now, OPERATION)
        }

        for (log in correction.auditLogs) {
            // Only newly recorded audit logs are enqueued.
            if (sales.recordPaymentAuditLog(log)) {
                outbox.enqueueForDrain(ENTITY_AUDIT, log.paymentAuditLogId.toString(), ENTITY_AUDIT, now, OPERATION)
            }
        }
        // Swap in the voided versions of the stored payments, then append the created ones.
        val byId = correction.voided.associateBy { it.paymentId }
        // Voided payments keep their position. A voided id absent from stored is upserted but not
        // listed on the receipt.
        val newPayments = stored.map { byId[it.paymentId] ?: it } + correction.created

        // This is built from the caller's receipt, so the caller's other fields replace the stored
        // ones.
        val saved = receipt.copy(payments = newPayments)

        // The receipt is written and enqueued last, after every payment and audit log, keeping the
        // documented sequence.
        sales.upsertReceipt(saved)
        outbox.enqueueForDrain(ENTITY_RECEIPT, saved.receiptId.toString(), ENTITY_RECEIPT, now, OPERATION)
        // The returned value is the same object passed to upsertReceipt.
        saved
    }

    private companion object {
        const val ENTITY_PAYMENT = "Payment"
        const val ENTITY_RECEIPT = "Receipt"
        const val ENTITY_AUDIT = "PaymentAuditLog"
        const val OPERATION = "PaymentCorrection"
    }
}
