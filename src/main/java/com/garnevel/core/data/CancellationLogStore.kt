package com.garnevel.core.data

import com.garnevel.core.data.db.CancellationLogMirror
import com.garnevel.core.data.db.CancellationLogMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.CancellationLog
import com.garnevel.core.model.EMPTY_UUID
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Write-through local mirror for [CancellationLog].
 *
 * Persist-then-publish: a row and its outbox record are written in one
 * SQLDelight transaction and drained by the outbox publisher. The log is
 * write-once, so there is no UPDATE path — [insert] only appends.
 *
 * All persistence is best-effort: every public method swallows its own
 * exceptions and returns.
 */
class CancellationLogStore(private val db: GarneVelDatabase) {

    private val q = db.cancellationLogMirrorQueries
    /**
     * Built on the same database, so its writes can share the transaction opened on db.
     */
    private val outbox = MessageOutbox(db)

    /**
     * Persist a log row and enqueue its outbox message atomically. A DB error
     * is logged and swallowed.
     */
    fun insert(log: CancellationLog) {
        // The transaction rolls back when insertWithinTransaction throws, so a failure leaves
        // neither the row nor its outbox message behind.
        runCatching {
            db.transaction {
                insertWithinTransaction(log)
            }
        }.onFailure {
            // The error is only printed, so the caller cannot tell that the log was lost.
            System.err.println(
                "CancellationLogStore: '${log.action}' not recorded: $it",
            )
        }
    }

    /**
     * Append the log row and its outbox message *within* an already-open DB
     * transaction, so the log commits and rolls back together with the caller's
     * other writes. An exception propagates to the caller's enclosing transaction.
     */
    internal fun insertWithinTransaction(log: CancellationLog) {
        // The row and its message commit or roll back together only if any exception reaches the
        // enclosing transaction block and is not caught in between.
        q.insert(
            id = log.cancellationLogId.toString(),
            action = log.action,
            ticketId = log.ticketId?.toString(),
            ticketNo = log.ticketNo,
            lineItemId = log.lineItemId?.toString(),
            productId = log.productId?.toString(),
            productName = log.productName,
            quantity = log.quantity?.toPlainString(),
            unitPrice = log.unitPrice?.toPlainString(),
            amount = log.amount?.toPlainString(),
            reason = log.reason,
            cashierId = log.cashierId.toString(),
            cashierName = log.cashierName,
            supervisorId = log.supervisorId?.toString(),
            supervisorName = log.supervisorName,
            tillId = log.salesTillId.toString(),
            deviceId = log.deviceId?.toString(),
            storeId = log.storeId?.toString(),
            // Seconds stored as Long; read back as Int in toModel.
            durationSeconds = log.durationSeconds?.toLong(),
            ts = log.timestamp.toString(),
            reasonCode = log.reasonCode,
            witnessId = log.witnessId?.toString(),
            witnessName = log.witnessName,
        )
        // occurredAt is the log's own timestamp, not the enqueue time.
        outbox.enqueueForDrain(
            entity = ENTITY,
            entityId = log.cancellationLogId.toString(),
            routingKey = ROUTING_KEY,
            at = log.timestamp,
            // The log is write-once — a single Create op carries the full row.
            id = "Create",
        )
    }

    /**
     * Read a logged row back by id from the local mirror, or `null` if absent
     * or unreadable.
     */
    fun getById(id: UUID): CancellationLog? = runCatching {
        // executeAsOneOrNull throws when more than one row matches, and toModel throws on a
        // malformed id or timestamp; runCatching turns both into null.
        q.selectById(id.toString()).executeAsOneOrNull()?.toModel()
    }.getOrNull()

    /**
     * Rows queued for publish, at most [limit]. What the outbox publisher
     * drains; empty on a DB error.
     */
    fun undrained(limit: Long = 200): List<CancellationLog> = runCatching {
        // One row that toModel cannot parse makes the whole result empty, not just that row.
        q.selectUndrained(limit).executeAsList().map { it.toModel() }
    }.getOrDefault(emptyList())

    /** Journaled rows for a till; empty on a DB error. */
    fun forTill(tillId: UUID): List<CancellationLog> = runCatching {
        q.selectByTill(tillId.toString()).executeAsList().map { it.toModel() }
    }.getOrDefault(emptyList())

    /** Every journaled line-level cancellation for one ticket; empty on a DB error. */
    fun lineCancelsForTicket(ticketId: UUID): List<CancellationLog> = runCatching {
        q.selectLineCancelsForTicket(ticketId.toString()).executeAsList().map { it.toModel() }
    }.getOrDefault(emptyList())

    /**
     * Mark rows as published. A DB error is silently swallowed. The log is
     * write-once, so no mirror-version guard applies.
     */
    fun markDrained(ids: List<UUID>) {
        runCatching {
            // Each id is updated on its own, outside a transaction, so an error partway through
            // leaves the earlier ids marked and the rest still undrained, with no report to the
            // caller.
            ids.forEach { q.markDrained(it.toString()) }
        }
    }

    /** Logs not yet published; 0 on a DB error. */
    fun pendingCount(): Long =
        runCatching { q.countUndrained().executeAsOne() }.getOrDefault(0)

    /** Rehydrate a mirror row into a [CancellationLog]. */
    private fun CancellationLogMirror.toModel() = CancellationLog(
        cancellationLogId = UUID.fromString(cancellationLogId),
        action = action,
        ticketId = ticketId?.let { UUID.fromString(it) },
        ticketNo = ticketNo,
        lineItemId = lineItemId?.let { UUID.fromString(it) },
        productId = productId?.let { UUID.fromString(it) },
        productName = productName,
        // Stored as plain decimal strings.
        quantity = quantity?.let(::BigDecimal),
        unitPrice = unitPrice?.let(::BigDecimal),
        amount = amount?.let(::BigDecimal),
        reason = reason,
        reasonCode = reasonCode,
        cashierId = runCatching { UUID.fromString(cashierId) }.getOrDefault(EMPTY_UUID),
        cashierName = cashierName,
        supervisorId = supervisorId?.let { UUID.fromString(it) },
        supervisorName = supervisorName,
        witnessId = witnessId?.let { UUID.fromString(it) },
        witnessName = witnessName,
        salesTillId = runCatching { UUID.fromString(salesTillId) }.getOrDefault(EMPTY_UUID),
        deviceId = deviceId?.let { UUID.fromString(it) },
        storeId = storeId?.let { UUID.fromString(it) },
        durationSeconds = durationSeconds?.toInt(),
        timestamp = OffsetDateTime.parse(logTs),
    )

    /**
     * These strings become the entity type and routing key of every outbox message enqueued here.
     */
    companion object {
        /** Entity type of a cancellation-log outbox message. */
        const val ENTITY = "CancellationLog"

        /** Routing key of a cancellation-log outbox message. */
        const val ROUTING_KEY = "CancellationLog.added"
    }
}
