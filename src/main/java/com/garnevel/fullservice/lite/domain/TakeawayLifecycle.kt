package com.garnevel.fullservice.lite.domain

import com.garnevel.core.data.ChargedSaleWriter
import com.garnevel.core.data.SalesStore
import com.garnevel.core.data.TableSessionStore
import com.garnevel.core.data.TableSessionWriter
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.TableSession
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import java.time.OffsetDateTime

/**
 * Domain orchestration of a takeaway's lifecycle against the repository layer.
 * Every write carries an explicit `at` stamp, and each operation runs in one
 * transaction on the sales database.
 */
class TakeawayLifecycle(
    private val sales: SalesStore,
    private val sessions: TableSessionStore,
    private val writer: TableSessionWriter,
    private val charged: ChargedSaleWriter,
) {
    /**
     * Persist a parked takeaway: write the [ticket] and save the [session] linked to
     * it by ticket id.
     */
    fun park(session: TableSession, ticket: Ticket, at: OffsetDateTime) {
        sales.db.transaction {
            sales.upsertTicket(ticket)
            // The stored session carries the ticket id so the held takeaway can later be restored
            // from it.
            writer.save(session.copy(ticketId = ticket.ticketId), at, "OrderTable")
        }
    }

    /**
     * Complete a served takeaway: charge the [ticket] under the [till] via
     * [ChargedSaleWriter] and release the session via [TableSessionWriter.release].
     * One transaction.
     */
    fun complete(
        session: TableSession,
        ticket: Ticket,
        receipt: Receipt,
        till: SalesTill,
        at: OffsetDateTime,
    ) {
        sales.db.transaction {
            // Write the session first if it is not stored yet.
            if (sessions.getById(session.tableSessionId) == null) {
                writer.save(session.copy(ticketId = ticket.ticketId), at, "OrderTable")
            }
            // Charge before release. Both run in one transaction, so a failed charge leaves the
            // session held.
            charged.persistChargedSale(ticket, receipt, till, at)
            writer.release(session, at)
        }
    }

    /**
     * Discard an un-sent takeaway: void the linked ticket and cancel the session's
     * seating. No-op if the session is missing.
     */
    fun discard(session: TableSession, at: OffsetDateTime) {
        sales.db.transaction {
            // Reads the stored session, not the argument, so the voided ticket is the one actually
            // linked. The return leaves only the transaction block.
            val linked = sessions.getById(session.tableSessionId) ?: return@transaction
            // A linked id with no ticket is skipped, and the seating is still cancelled.
            linked.ticketId?.let { tid -> sales.ticket(tid)?.let { sales.upsertTicket(it.copy(status = TicketStatus.Void)) } }
            writer.cancelSeating(linked, at)
        }
    }
}
