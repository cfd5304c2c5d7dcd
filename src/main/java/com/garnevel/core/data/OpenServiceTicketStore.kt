package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase

/**
 * The mirror of the open service tickets — one row per ticket, each an identity, whether it is active, its lines
 * and its context.
 */
class OpenServiceTicketStore(private val db: GarneVelDatabase) {

    private val q = db.serviceMirrorQueries

    /** Replaces the mirror with [tickets], keeping their order, in one transaction. */
    fun replaceAll(tickets: List<StoredOpenServiceTicket>) {
        // Delete and inserts commit together; a failed insert rolls back to the previous mirror
        // and the exception propagates.
        db.transaction {
            q.deleteAllOpenServiceTickets()
            tickets.forEachIndexed { i, t ->
                q.insertOpenServiceTicket(t.transactionId, i.toLong(), if (t.isActive) 1L else 0L, t.linesJson, t.context)
            }
        }
    }

    /**
     * Any nonzero is_active value reads as active.
     */
    fun all(): List<StoredOpenServiceTicket> = q.selectOpenServiceTickets { transactionId, is_active, lines_json, context ->
        StoredOpenServiceTicket(transactionId, is_active != 0L, lines_json, context)
    }.executeAsList()
}
