package com.garnevel.core.data

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
import java.time.OffsetDateTime

/**
 * Writes a charged sale to the sales mirror and queues it for drain.
 *
 * The ticket, its line items, the payments and the receipt are stored and enqueued in one
 * transaction, in the order Ticket → LineItems → Payments → Receipt, so a rollback discards the
 * rows and their outbox entries together.
 */
class ChargedSaleWriter(
    private val salesStore: SalesStore,
    private val outbox: MessageOutbox,
    private val cashObserver: CashOperationObserver? = null,
) {
    /**
     * Persists [sale] charged into [receipt] on [till] at [openedAt]. Returns the receipt exactly as
     * stored.
     */
    fun persistChargedSale(
        sale: Ticket,
        receipt: Receipt,
        till: SalesTill,
        openedAt: OffsetDateTime,
    ): Receipt = salesStore.db.transactionWithResult {
        // Prepared inside the transaction and reported only once it commits.
        val commandId = cashObserver?.prepare(
            trigger = "Sale",
            operationId = "Sale:${receipt.receiptId}",
            tillId = till.salesTillId,
            cashierId = sale.cashierId,
            amount = cashObserver.cashAmount(receipt.payments),
        )
        // The ticket's own lines and payments come first; the receipt's copies fill in any the
        // ticket does not carry.
        val lines = (sale.items + receipt.items).distinctBy { it.lineItemId }
        val payments = (sale.payments + receipt.payments).distinctBy { it.paymentId }
        salesStore.upsertTicket(sale)
        lines.forEach(salesStore::upsertLineItem)
        payments.forEach(salesStore::upsertPayment)
        salesStore.upsertReceipt(receipt)
        outbox.enqueueForDrain(ENTITY_TICKET, sale.ticketId.toString(), ENTITY_TICKET, openedAt, OPERATION)
        for (line in lines) {
            outbox.enqueueForDrain(ENTITY_LINE, line.lineItemId.toString(), ENTITY_LINE, openedAt, OPERATION)
        }
        for (payment in payments) {
            outbox.enqueueForDrain(ENTITY_PAYMENT, payment.paymentId.toString(), ENTITY_PAYMENT, openedAt, OPERATION)
        }
        outbox.enqueueForDrain(ENTITY_RECEIPT, receipt.receiptId.toString(), ENTITY_RECEIPT, openedAt, OPERATION)
        afterCommit { cashObserver?.committed(commandId) }
        receipt
    }

    private companion object {
        const val ENTITY_TICKET = "Ticket"
        const val ENTITY_LINE = "LineItem"
        const val ENTITY_PAYMENT = "Payment"
        const val ENTITY_RECEIPT = "Receipt"
        const val OPERATION = "Charge"
    }
}
