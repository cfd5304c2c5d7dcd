package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.KitchenOrder

/**
 * Writes a kitchen dispatch in one transaction: every docket is enqueued through
 * [KitchenOrderStore] and, when given, the parked-ticket cart is upserted.
 */
class KitchenDispatchWriter(private val db: GarneVelDatabase)
{
    fun persist(orders: List<KitchenOrder>, cart: StoredParkedTicket?)
    {
        require(orders.isNotEmpty()) { "A kitchen dispatch requires at least one docket" }
        // Repeated docket ids are rejected before anything is written, since each one would
        // enqueue its own outbox entry.
        require(orders.map { it.kitchenOrderId }.distinct().size == orders.size) { "Repeated kitchen docket" }
        db.transaction {
            val kitchen = KitchenOrderStore(db)
            orders.forEach { kitchen.enqueueWithinTransaction(it) }
            cart?.let { ParkedTicketStore(db).upsertWithinTransaction(it) }
        }
    }
}
