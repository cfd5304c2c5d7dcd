package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentAuditLog
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.SplitMethod
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.wire.JsonCodec
import java.time.LocalDate
import java.util.UUID

/**
 * Typed access to the transactional mirror: tickets / line items / payments / receipts.
 */
class SalesStore(val db: GarneVelDatabase) {
    private val q = db.salesMirrorQueries

    // ---- Ticket ----
    fun upsertTicket(t: Ticket) = q.upsertTicket(
        id = t.ticketId.toString(), json = JsonCodec.encodeTicket(t),
        no = t.no, status = t.status.name, tillId = t.tillId.toString(),
        timestamp = t.timestamp.toString(),
    )
    /**
     * Reads rebuild the ticket from the JSON column only; the other upserted columns serve the
     * queries.
     */
    fun ticket(id: UUID): Ticket? =
        q.selectTicketById(id.toString()).executeAsOneOrNull()?.let(JsonCodec::decodeTicket)
    /**
     * Stored status is TicketStatus.name, so [status] must use that exact spelling.
     */
    fun ticketsByStatus(status: String): List<Ticket> =
        q.selectTicketsByStatus(status).executeAsList().map(JsonCodec::decodeTicket)
    fun ticketCount(): Long = q.countTickets().executeAsOne()

    /** Highest ticket No stored for [tillId], or null when the till has none. */
    fun maxTicketNoForTill(tillId: UUID): String? =
        q.selectMaxTicketNoForTill(tillId.toString()).executeAsOneOrNull()?.maxNo

    /**
     * Call-No values of every ticket opened on [tillId]; tickets without one are skipped.
     */
    fun callNosForTill(tillId: UUID): List<String> =
        q.selectTicketJsonByTill(tillId.toString()).executeAsList().mapNotNull { JsonCodec.callNoOf(it) }

    /**
     * The call-No a ticket was issued under, read from its stored JSON.
     */
    fun callNoOfTicket(id: UUID): String? =
        q.selectTicketById(id.toString()).executeAsOneOrNull()?.let(JsonCodec::callNoOf)

    /**
     * Every ticket opened on [tillId] (open + closed), without paging. Its stored payment rows,
     * which a tender correction rewrites, beat the payments in the ticket's sale-time JSON.
     */
    fun ticketsByTill(tillId: UUID): List<Ticket> =
        q.selectTicketJsonByTill(tillId.toString()).executeAsList().map(JsonCodec::decodeTicket)
            .map { t -> t.copy(payments = (paymentsByTicket(t.ticketId) + t.payments).distinctBy { it.paymentId }) }

    /**
     * Non-voided ByPlate split children of a ticket, reconstructed from their stored JSON,
     * ordered by guest number (missing last) and then ticket id.
     */
    fun plateSplitChildren(parentTicketId: UUID): List<Ticket> =
        q.selectAllTicketJson()
            .executeAsList()
            .map(JsonCodec::decodeTicket)
            .filter { child ->
                child.parentTicketId == parentTicketId &&
                    child.splitMethod == SplitMethod.ByPlate &&
                    child.status != TicketStatus.Void
            }
            .sortedWith(
                compareBy<Ticket> { it.guestNo ?: Int.MAX_VALUE }
                    .thenBy { it.ticketId },
            )

    // ---- LineItem ----
    fun upsertLineItem(li: LineItem) = q.upsertLineItem(
        id = li.lineItemId.toString(), json = JsonCodec.encodeLineItem(li),
        ticketId = li.ticketId.toString(), receiptId = li.receiptId.toString(),
    )
    fun lineItemsByTicket(ticketId: UUID): List<LineItem> =
        q.selectLineItemsByTicket(ticketId.toString()).executeAsList().map(JsonCodec::decodeLineItem)
    fun lineItemsByReceipt(receiptId: UUID): List<LineItem> =
        q.selectLineItemsByReceipt(receiptId.toString()).executeAsList().map(JsonCodec::decodeLineItem)
    fun lineItem(id: UUID): LineItem? =
        q.selectLineItemById(id.toString()).executeAsOneOrNull()?.let(JsonCodec::decodeLineItem)

    // ---- Payment ----
    fun upsertPayment(p: Payment) = q.upsertPayment(
        id = p.paymentId.toString(), json = JsonCodec.encodePayment(p),
        ticketId = p.ticketId.toString(), receiptId = p.receiptId.toString(),
    )
    fun paymentsByTicket(ticketId: UUID): List<Payment> =
        q.selectPaymentsByTicket(ticketId.toString()).executeAsList().map(JsonCodec::decodePayment)
    fun paymentsByReceipt(receiptId: UUID): List<Payment> =
        q.selectPaymentsByReceipt(receiptId.toString()).executeAsList().map(JsonCodec::decodePayment)
    fun payment(id: UUID): Payment? =
        q.selectPaymentById(id.toString()).executeAsOneOrNull()?.let(JsonCodec::decodePayment)

    /**
     * Stores payment audit evidence. Returns false on storage failure instead of throwing.
     */
    fun recordPaymentAuditLog(a: PaymentAuditLog): Boolean = runCatching {
        q.upsertPaymentAuditLog(
            id = a.paymentAuditLogId.toString(),
            json = JsonCodec.encodePaymentAuditLog(a),
            paymentId = a.paymentId.toString(),
        )
        true
    }.getOrDefault(false)

    /**
     * A failed read or decode also yields null, so null does not tell a missing log from an
     * unreadable one.
     */
    fun paymentAuditLog(id: UUID): PaymentAuditLog? = runCatching {
        q.selectPaymentAuditLogById(id.toString()).executeAsOneOrNull()?.let(JsonCodec::decodePaymentAuditLog)
    }.getOrNull()

    /**
     * Any failure returns an empty list, the same result as a payment with no logs.
     */
    fun paymentAuditLogsByPayment(paymentId: UUID): List<PaymentAuditLog> = runCatching {
        q.selectPaymentAuditLogsByPayment(paymentId.toString()).executeAsList().map(JsonCodec::decodePaymentAuditLog)
    }.getOrDefault(emptyList())

    // ---- Receipt ----
    fun upsertReceipt(r: Receipt) = q.upsertReceipt(
        id = r.receiptId.toString(), json = JsonCodec.encodeReceipt(r),
        no = r.no, status = r.status.name, timestamp = r.timestamp.toString(),
        vehicleId = r.vehicleId?.toString(),
    )
    /**
     * Decoding happens after the database limit, so at most [limit] receipts are returned.
     */
    fun recentReceipts(limit: Long = 50): List<Receipt> =
        q.selectRecentReceipts(limit).executeAsList().map(JsonCodec::decodeReceipt)
    /**
     * The vehicle id is matched against the column written from Receipt.vehicleId, so receipts
     * with a null vehicleId are never returned here.
     */
    fun receiptsForVehicle(vehicleId: UUID, limit: Long = 100): List<Receipt> =
        q.selectReceiptsForVehicle(vehicleId.toString(), limit).executeAsList().map(JsonCodec::decodeReceipt)
    /**
     * Both dates must be ISO yyyy-MM-dd, or LocalDate.parse throws. The range is inclusive at both
     * ends, so equal dates give one day. The limit counts rows from the widened window, so
     * neighbouring days can use up part of it and fewer receipts may come back.
     */
    fun receiptsBetween(fromDate: String, toDate: String, limit: Long = 500): List<Receipt> {
        val from = LocalDate.parse(fromDate)
        val to = LocalDate.parse(toDate)
        // The query window is widened by a day on each side; the exact date range is applied here.
        return q.selectReceiptsBetweenDates(from.minusDays(1).toString(), to.plusDays(1).toString(), limit)
            .executeAsList()
            .map(JsonCodec::decodeReceipt)
            .filter { it.date in from..to }
    }
    fun receipt(id: UUID): Receipt? =
        q.selectReceiptById(id.toString()).executeAsOneOrNull()?.let(JsonCodec::decodeReceipt)
    fun receiptCount(): Long = q.countReceipts().executeAsOne()
}
