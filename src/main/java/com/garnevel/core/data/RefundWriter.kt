/*
 * Records a refund against an original receipt as one database transaction. It merges the stored
 * receipt with its known payments and checks that any shopping voucher may still be changed. It
 * then works out what is still returnable after earlier returns, builds the return rows and
 * validates them. Finally it saves the returned receipt, queues it in the outbox and tells the
 * optional cash observer about the cash movement once the transaction commits. The secondary
 * constructors take the sales lookups from `store.sales`.
 */
package com.garnevel.core.data

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.requireShoppingVoucherMutable
import com.garnevel.feature.refund.RefundCalculator
import com.garnevel.feature.refund.ReturnBuilder
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Local refund/return processor. Builds return rows, validates them against the returnable
 * quantities, then enqueues the ReturnedReceipt for drain.
 */
class RefundWriter(
    private val store: ReturnedReceiptStore,
    private val outbox: MessageOutbox,
    private val sales: SalesStore,
    private val cashObserver: CashOperationObserver? = null,
    private val newId: () -> UUID,
) {
    /**
     * Uses `store.sales` and no cash observer.
     */
    constructor(
        store: ReturnedReceiptStore,
        outbox: MessageOutbox,
        newId: () -> UUID,
    ) : this(store, outbox, store.sales, null, newId)

    constructor(
        store: ReturnedReceiptStore,
        outbox: MessageOutbox,
        newId: () -> UUID,
        cashObserver: CashOperationObserver,
    ) : this(store, outbox, store.sales, cashObserver, newId)

    fun processRefund(
        original: Receipt,
        returns: Map<UUID, BigDecimal>,
        returnedTill: SalesTill,
        cashierName: String,
        cashierId: UUID,
        now: OffsetDateTime,
        note: String? = null,
        reason: String? = null,
        partial: Boolean = false,
        allocatedAmounts: Map<UUID, BigDecimal> = emptyMap(),
        returnedReceiptId: UUID? = null,
        retainAllocatedProductIds: Set<UUID> = emptySet(),
    ): ReturnedReceipt =
        store.db.transactionWithResult {
            val stored = store.originalReceipt(original.receiptId)
            val storedPayments = sales.paymentsByReceipt(original.receiptId)
            // These are the stored receipt's own payments, or an empty list when no stored receipt
            // exists.
            val caller = stored?.payments.orEmpty()
            // `distinctBy` keeps the first copy of each paymentId. A payment found both in the
            // sales table and on the caller's receipt therefore keeps the sales-table version.
            val payments = (storedPayments + caller + original.payments).distinctBy { it.paymentId }
            // Items and other fields come from the stored receipt when one exists, and from the
            // caller's receipt otherwise.
            val mergedOriginal = (stored ?: original).copy(payments = payments)
            mergedOriginal.requireShoppingVoucherMutable()
            // Earlier returns are read inside the same transaction, so they match the returnable
            // base used below.
            val prior = store.byReceipt(original.receiptId)
            // Both the returnable base and the built refund use the merged receipt's items, so validation
            // checks quantities against the same lines the refund was built from.
            val returnable = RefundCalculator.returnableQuantities(mergedOriginal.items, prior)
            // A non-null `returnedReceiptId` replaces the built row's id. The cash operation id
            // and the outbox entity id both use the final id.
            val refund = ReturnBuilder.build(
                mergedOriginal,
                returns,
                returnedTill,
                cashierName,
                cashierId,
                now,
                newId,
                note,
                reason,
                prior,
                partial,
                allocatedAmounts,
                retainAllocatedProductIds,
            ).let { built -> returnedReceiptId?.let { built.copy(returnedReceiptId = it) } ?: built }
            // This check runs after the override and before any cash preparation or write.
            RefundCalculator.validateWithinReturnable(refund, returnable)
            // `commandId` is null when no observer is set. The note sent is `reason`, or `note`
            // when `reason` is null.
            val commandId = cashObserver?.prepare(
                trigger = "Refund",
                operationId = "Refund:${refund.returnedReceiptId}",
                tillId = returnedTill.salesTillId,
                cashierId = cashierId,
                amount = cashObserver.cashAmount(refund.refundPayments),
                note = reason ?: note,
            )
            store.upsert(refund)
            outbox.enqueueForDrain(
                entity = "ReturnedReceipt",
                entityId = refund.returnedReceiptId.toString(),
                routingKey = "ReturnedReceipt",
                at = now,
                id = "Refund",
            )
            // The observer hears about the operation only after the save and the outbox row have
            // committed.
            afterCommit { cashObserver?.committed(commandId) }
            refund
        }
}
