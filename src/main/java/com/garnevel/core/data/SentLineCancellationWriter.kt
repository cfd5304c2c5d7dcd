/*
 * Records a sent-line cancellation as a single unit: persist checks its inputs, then inside one
 * database transaction writes the cancellation log, enqueues the kitchen order, and either deletes
 * the parked ticket or replaces it with the remaining cart. All three stores are built on the same
 * database the transaction runs on.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.CancellationLog
import com.garnevel.core.model.KitchenOrder

/**
 * Writes the cancellation log, the kitchen order and the parked-ticket change in one transaction.
 */
class SentLineCancellationWriter(
    private val db: GarneVelDatabase,
) {
    private val cancellations = CancellationLogStore(db)
    private val kitchenOrders = KitchenOrderStore(db)
    private val parkedTickets = ParkedTicketStore(db)

    fun persist(
        log: CancellationLog,
        order: KitchenOrder,
        parkedTicketId: String,
        remainingCart: StoredParkedTicket?,
    ) {
        // A mismatched id throws IllegalArgumentException before anything is written; a matching
        // id makes the upsert overwrite the selected parked ticket instead of adding another.
        require(remainingCart == null || remainingCart.id == parkedTicketId) {
            "remaining cart must replace the selected parked ticket"
        }
        db.transaction {
            cancellations.insertWithinTransaction(log)
            kitchenOrders.enqueueWithinTransaction(order)
            // A null cart means nothing remains on the ticket, so it is deleted.
            if (remainingCart == null) {
                parkedTickets.deleteWithinTransaction(parkedTicketId)
            } else {
                parkedTickets.upsertWithinTransaction(remainingCart)
            }
        }
    }
}
