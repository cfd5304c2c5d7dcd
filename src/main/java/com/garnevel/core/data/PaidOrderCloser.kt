package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.TableSessionStatus
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import java.time.OffsetDateTime

/**
 * Closes out a ticket whose bill has been paid.
 *
 * The ticket's table session and the other sessions of its table group are marked paid, and every
 * held ticket that belongs to this order or to one of those sessions is deleted. Everything runs in
 * one [GarneVelDatabase.transaction], so a half-written settlement is never committed.
 */
class PaidOrderCloser(private val db: GarneVelDatabase) {

    /**
     * Marks [ticket]'s table group (or its single table) as paid at [at] and deletes the held rows
     * of this order. Only `Completed` or `Charged` tickets are accepted.
     */
    fun close(ticket: Ticket, at: OffsetDateTime) {
        db.transaction {
            // The check sits inside the transaction, so a ticket that is neither Completed nor
            // Charged throws before anything is written.
            require(ticket.status == TicketStatus.Completed || ticket.status == TicketStatus.Charged)
            val sessions = TableSessionStore(db)
            // A ticket without a table session has no sessions to settle, so only the held ticket
            // with its own id is deleted.
            val home = ticket.tableSessionId?.let { sessions.getByIdOrThrow(it) }
            val siblings = home?.tableGroupId?.let { sessions.forGroupOrThrow(it) }.orEmpty()
            // The group's sessions first, then the ticket's own session, each only once.
            val group = (siblings + listOfNotNull(home)).distinctBy { it.tableSessionId }
            // Available sessions are neither settled nor used to match held tickets.
            val open = group.filter { it.status != TableSessionStatus.Available }
            val writer = TableSessionWriter(sessions, MessageOutbox(db))
            // Sessions already Paid keep their ticketId and timestamp, but their ids still
            // count when matching held tickets.
            open.filter { it.status != TableSessionStatus.Paid }.forEach { seat ->
                writer.save(
                    seat.copy(
                        status = TableSessionStatus.Paid,
                        ticketId = ticket.ticketId,
                        timestamp = at,
                    ),
                    at, "SettleTable",
                )
            }
            // A held ticket goes if it is this order or sits on one of the order's sessions.
            val sessionIds = open.map { it.tableSessionId.toString() }.toSet()
            val parked = ParkedTicketStore(db)
            // A failed read aborts the whole settlement instead of silently deleting nothing.
            val before = parked.allOrThrow()
            before.filter { it.id == ticket.ticketId.toString() || it.tableSessionId in sessionIds }
                .forEach { held -> parked.deleteWithinTransaction(held.id) }
        }
    }
}
