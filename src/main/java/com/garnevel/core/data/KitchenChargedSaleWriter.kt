/*
 * Settles a bill inside one database transaction: it rejects a ticket already stored as Charged or
 * Completed, records the charged sale, enqueues any kitchen dockets, runs the caller's hook, then
 * closes the paid order. An exception from any step, the hook included, aborts the whole
 * transaction.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import java.time.OffsetDateTime

/** Writes a kitchen-posted till bill, its dockets and the paid-order close in one transaction. */
class KitchenChargedSaleWriter(
    private val db: GarneVelDatabase,
    private val cashObserver: CashOperationObserver? = null,
) {
    fun persist(
        ticket: Ticket,
        receipt: Receipt,
        till: SalesTill,
        at: OffsetDateTime,
        orders: List<KitchenOrder>,
        afterPersist: (Ticket, Receipt) -> Unit = { _, _ -> },
    ): Receipt = db.transactionWithResult {
        val store = SalesStore(db)
        val existing = store.ticket(ticket.ticketId)
        // A ticket not yet stored has a null status, so it passes this check.
        if (existing?.status in setOf(TicketStatus.Charged, TicketStatus.Completed))
        {
            throw IllegalStateException("This bill has already been settled")
        }
        val charged = ChargedSaleWriter(store, MessageOutbox(db), cashObserver)
            .persistChargedSale(ticket, receipt, till, at)
        // The guard is needed because KitchenDispatchWriter rejects an empty docket list.
        if (orders.isNotEmpty()) KitchenDispatchWriter(db).persist(orders, cart = null)
        // The hook receives the receipt returned by the charged-sale writer, not the input
        // receipt, and runs before the order is closed.
        afterPersist(ticket, charged)
        PaidOrderCloser(db).close(ticket, at)
        charged
    }
}
