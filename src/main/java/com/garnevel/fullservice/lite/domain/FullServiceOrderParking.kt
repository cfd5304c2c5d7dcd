package com.garnevel.fullservice.lite.domain

import com.garnevel.core.data.SalesStore
import com.garnevel.core.model.TableSession
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import com.garnevel.feature.checkout.TableOrders
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Write path for parked in-house orders. Without a session the ticket is upserted
 * directly; with a session the order is parked through the shared TakeawayLifecycle.
 */
class FullServiceOrderParking(
    private val sales: SalesStore,
    private val takeaway: TakeawayLifecycle,
) {
    fun save(ticket: Ticket, session: TableSession?, at: OffsetDateTime) {
        // Without a session only the ticket is written, with no transaction and no session record.
        if (session == null) { sales.upsertTicket(ticket); return }
        takeaway.park(session, ticket, at)
    }

    /** Restore a saved dine-in ticket for a table, if any. */
    fun table(tableNo: String): Ticket? =
        sales.ticketsByStatus("Saved").firstOrNull { TableOrders.tableNoOf(it.reference) == tableNo }

    /** Restore the held takeaway: the session's linked ticket. */
    fun takeaway(session: TableSession): Ticket? = session.ticketId?.let { sales.ticket(it) }

    /** Void a checked-out table's ticket, but only while it is still Saved for that
     *  table. The record is kept; its status scopes it out. */
    fun clearTable(tableNo: String, ticketId: UUID) {
        // An unknown ticket id is a no-op.
        val t = sales.ticket(ticketId) ?: return
        // Leaves the ticket alone once it has left Saved or belongs to another table.
        if (t.status != TicketStatus.Saved || TableOrders.tableNoOf(t.reference) != tableNo) return
        sales.upsertTicket(t.copy(status = TicketStatus.Void))
    }
}
