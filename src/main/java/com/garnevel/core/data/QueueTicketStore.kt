package com.garnevel.core.data

import com.garnevel.core.data.db.BuffetMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.QueueTicket
import com.garnevel.core.wire.JsonCodec
import java.time.LocalDate
import java.util.UUID

/**
 * Дневные номера очереди. Данные — полный JSON-снимок в `body`;
 * выборки по (storeId, date).
 */
class QueueTicketStore(db: GarneVelDatabase) {

    private val q = db.buffetMirrorQueries

    /** Сохраняет номер очереди с флагом drained. Ошибки БД не перехватываются. */
    fun save(ticket: QueueTicket, drained: Boolean = false) {
        // Unlike the readers here, this call lets database and encoding errors propagate to the
        // caller. drained is stored as 1 or 0.
        q.insertQueueTicket(
            id = ticket.queueTicketId.toString(),
            storeId = ticket.storeId.toString(),
            date = ticket.date.toString(),
            no = ticket.no,
            ticketId = ticket.ticketId?.toString(),
            json = JsonCodec.encodeQueueTicket(ticket),
            drained = if (drained) 1L else 0L,
        )
    }

    /** Номера очереди за день; при ошибке БД — пустой список. */
    fun numbersForDay(storeId: UUID, date: LocalDate): List<String> =
        runCatching { q.selectQueueNosForDay(storeId.toString(), date.toString()).executeAsList() }
            .getOrDefault(emptyList())

    /** Номер по его id; при ошибке — null. */
    fun byId(id: UUID): QueueTicket? =
        runCatching { q.selectQueueTicketById(id.toString()).executeAsOneOrNull()?.let { JsonCodec.decodeQueueTicket(it) } }
            .getOrNull()

    /** Обновляет тело и id чека у сохранённого номера. */
    fun requeue(ticket: QueueTicket) {
        // Arguments are positional in the order body, ticket id, queue ticket id. A null ticketId
        // is written as null.
        q.requeueQueueTicket(JsonCodec.encodeQueueTicket(ticket), ticket.ticketId?.toString(), ticket.queueTicketId.toString())
    }

    /** Существующий номер по id чека. */
    fun forTicket(ticketId: UUID): QueueTicket? =
        runCatching {
            // Any failure, including a row that fails to decode, is returned as null, the same as
            // no match.
            q.selectQueueTicketForTicket(ticketId.toString()).executeAsOneOrNull()
                ?.let { JsonCodec.decodeQueueTicket(it) }
        }.getOrNull()

    /** Все номера дня. */
    fun forDay(storeId: UUID, date: LocalDate): List<QueueTicket> =
        runCatching {
            q.selectQueueTicketsForDay(storeId.toString(), date.toString())
                .executeAsList().map { JsonCodec.decodeQueueTicket(it) }
        }.getOrDefault(emptyList())

    /** Номера, ещё не помеченные drained, не более limit. */
    fun pending(limit: Int): List<QueueTicket> =
        runCatching {
            // A row that fails to decode is skipped; the other rows are still returned.
            q.selectPendingQueueTickets(limit.toLong())
                .executeAsList().mapNotNull { runCatching { JsonCodec.decodeQueueTicket(it) }.getOrNull() }
        }.getOrDefault(emptyList())

    /** Помечает номера как drained. */
    fun markDrained(ids: List<UUID>) {
        // An empty list returns without touching the database.
        if (ids.isEmpty()) return
        q.markQueueTicketsDrained(ids.map { it.toString() })
    }

    /**
     * A database error gives 0, the same as an empty table.
     */
    fun count(): Long = runCatching { q.countQueueTickets().executeAsOne() }.getOrDefault(0L)
}
