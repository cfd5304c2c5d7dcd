package com.garnevel.qsr.lite.domain

import com.garnevel.core.data.ChargedSaleWriter
import com.garnevel.core.data.QueueTicketStore
import com.garnevel.core.data.SalesStore
import com.garnevel.core.model.QueueTicket
import com.garnevel.core.model.QueueTicketStatus
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.model.Uuid7
import com.garnevel.feature.checkout.ChargedSale
import com.garnevel.feature.checkout.QueueNumberGenerator
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * QSR pickup orders: tickets saved with the [REFERENCE] reference, each with a queue number kept in
 * the [QueueTicketStore]. Queue numbers carry a device prefix, are minted at the first save and kept
 * on later saves. Every query and update keys on ticketId.
 */
class QueueOrders(
    private val sales: SalesStore,
    private val queues: QueueTicketStore,
) {
    /** Saved QSR pickup orders of the store, oldest first. */
    fun pending(storeId: UUID): List<Ticket> =
        sales.ticketsByStatus(TicketStatus.Saved.name)
            .filter { it.reference == REFERENCE && queues.forTicket(it.ticketId)?.storeId == storeId }
            .sortedBy { it.timestamp }

    /**
     * Saves [draft] as a held QSR pickup order. A queue number is minted on the first save and
     * reused on later saves of the same ticket.
     */
    fun save(
        draft: Ticket, deviceNo: String, storeId: UUID,
    ): Ticket = sales.db.transactionWithResult {
        require(draft.items.isNotEmpty())
        val saved = sales.ticket(draft.ticketId)
        // Settled orders can't be saved again. A missing ticket is a first save.
        check(saved == null || saved.status == TicketStatus.Saved) { "Order already settled" }
        // The `also` binds to the `run` block only, so only a newly minted entry is stored. An
        // existing entry keeps its number.
        val queue = queues.forTicket(draft.ticketId) ?: run {
            val dev = prefix(deviceNo)
            QueueTicket(
                queueTicketId = Uuid7.next(),
                no = QueueNumberGenerator.next(issuedToday(storeId, draft.date, deviceNo, dev), dev),
                ticketId = draft.ticketId,
                storeId = storeId,
                date = draft.date,
                issuedAt = draft.timestamp,
                queuePrefix = dev,
            )
        }.also { queues.save(it) }
        // Date and timestamp stay those of the first save, so a re-saved order keeps its place in
        // the oldest-first pending list and its queue day.
        draft.copy(
            no = "",
            callNo = queue.no,
            status = TicketStatus.Saved,
            reference = REFERENCE,
            timestamp = saved?.timestamp ?: draft.timestamp,
            date = saved?.date ?: draft.date,
        ).also { sales.upsertTicket(it) }
    }

    /**
     * This previews the number the next first save would mint, but stores nothing.
     */
    fun nextNumber(storeId: UUID, date: LocalDate, deviceNo: String): String =
        prefix(deviceNo).let {
            QueueNumberGenerator.next(issuedToday(storeId, date, deviceNo, it), it)
        }

    /**
     * Numbers issued on [date] for this device: those in the `Q<device>-` form are rewritten to the
     * [dev] prefix, those already carrying [dev] are kept, others are dropped.
     */
    private fun issuedToday(storeId: UUID, date: LocalDate, deviceNo: String, dev: String): List<String> {
        // Device "1" uses the bare "Q" prefix, matching prefix().
        val base = if (deviceNo.trim() == "1") "Q" else "Q${deviceNo.trim()}-"
        return queues.numbersForDay(storeId, date).mapNotNull {
            when {
                // For example, with device "2" the base is "Q2-" and dev is "2-", so "Q2-5"
                // becomes "2-5".
                it.startsWith(base) -> "$dev${it.removePrefix(base)}"
                it.startsWith(dev) -> it
                else -> null
            }
        }
    }

    /** Marks the order's queue entry Completed. */
    fun complete(ticketId: UUID) {
        // A ticket with no queue entry is left as is.
        queues.forTicket(ticketId)?.let { queues.requeue(it.copy(status = QueueTicketStatus.Completed)) }
    }

    /**
     * Settle a recalled pending order: persist the sale via [writer], then mark the queue entry Completed.
     * One transaction so the sale and the queue entry can't disagree.
     */
    fun commitPayment(sale: ChargedSale, till: SalesTill, writer: ChargedSaleWriter, at: OffsetDateTime) {
        sales.db.transaction {
            val audit = sales.ticket(sale.ticket.ticketId)
            // This also rules out a missing ticket, so `audit` is non-null below.
            check(audit?.status == TicketStatus.Saved) { "Order already settled or missing" }
            // The sale must carry the queue number currently stored on the held ticket.
            check(audit.callNo == sale.ticket.callNo) { "Queue number changed" }
            writer.persistChargedSale(sale.ticket, sale.receipt, till, at)
            complete(sale.ticket.ticketId)
        }
    }

    /**
     * Cancel a held QSR pickup: the ticket becomes Void (so it leaves the pending list) and its
     * queue entry is Cancelled.
     */
    fun cancel(ticketId: UUID) {
        sales.db.transaction {
            val audit = sales.ticket(ticketId)
            checkNotNull(audit) { "Order missing" }
            check(audit.status == TicketStatus.Saved) { "Order already settled" }
            // Void drops the order from pending(), which lists only Saved tickets.
            sales.upsertTicket(audit.copy(status = TicketStatus.Void))
            queues.forTicket(ticketId)?.let { queues.requeue(it.copy(status = QueueTicketStatus.Cancelled)) }
        }
    }

    companion object {
        const val REFERENCE = "QSR pickup"

        fun prefix(deviceNo: String): String {
            require(deviceNo.isNotBlank()) { "A device number is required" }
            // Only the part after the last '-' is used. For example, "A-7" gives "7-" and "5"
            // gives "5-".
            val spot = deviceNo.trim().substringAfterLast('-').ifBlank { deviceNo.trim() }
            return if (deviceNo.trim() == "1") {
                "Q"
            } else {
                "$spot-"
            }
        }
    }
}
