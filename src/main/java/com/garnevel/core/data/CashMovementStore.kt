/*
 * Stores cash movements in a local mirror table and queues each one for an outbox drain. Writes
 * run inside one database transaction, so the mirror row and the outbox message commit or roll
 * back together. insert lets an optional CashOperationObserver prepare an event inside that
 * transaction and tells it only after the commit. Reads catch failures and return an empty list,
 * null or zero instead. Attachments are kept as a JSON array string built and parsed by the
 * top-level functions, with a 0/1 flag for uploads still pending.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.CashMovementMirror
import com.garnevel.core.data.db.CashMovementMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.CashMovementAttachment
import com.garnevel.core.model.CashMovementType
import com.garnevel.core.model.EMPTY_UUID
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/** Stores cash movements in the local mirror and enqueues them for the outbox drain. */
public class CashMovementStore(
    private val db: GarneVelDatabase,
    private val cashObserver: CashOperationObserver? = null,
) {
    private val q: CashMovementMirrorQueries = db.cashMovementMirrorQueries
    private val outbox = MessageOutbox(db)

    public fun insert(m: CashMovement) {
        db.transaction {
            // uuid is null when no observer is set. The observer gets the absolute amount and an
            // operation id such as "CashMovement:<uuid>".
            val uuid = cashObserver?.prepare(
                trigger = ENTITY,
                operationId = "CashMovement:${m.cashMovementId}",
                tillId = m.salesTillId,
                cashierId = m.performedById,
                amount = m.amount.abs(),
                note = m.note,
            )
            // The row starts with drained = 0. The stored amount is directAmount as a plain
            // string, not the absolute value given to the observer.
            q.insert(
                id = m.cashMovementId.toString(),
                tillId = m.salesTillId.toString(),
                type = m.type.name,
                amount = m.directAmount.toPlainString(),
                note = m.note,
                ts = m.timestamp.toString(),
                day = m.date.toString(),
                performedById = m.performedById?.toString(),
                performedByName = m.performedByName,
                drained = 0L,
                category = m.category,
                title = m.title,
                referenceNo = m.referenceNo,
                attachmentsJson = encodeAttachments(m.attachments),
                hasPendingPhotos = m.attachments.pendingPhotoFlag(),
            )
            // The cash movement persists in the same transaction
            // that enqueues the outbox message.
            outbox.enqueueForDrain(ENTITY, m.cashMovementId.toString(), ROUTING_KEY, m.timestamp)
            // This runs only once the transaction commits. After a rollback, committed is never
            // called for the prepared id.
            afterCommit { cashObserver?.committed(uuid) }
        }
    }
    /**
     * A failed query or any row that fails to map turns the whole result into an empty list, not a
     * partial one.
     */
    public fun all(): List<CashMovement> = runCatching { q.selectAll().executeAsList().map { it.toMovement() } }.getOrDefault(emptyList())
    public fun forTill(tillId: UUID): List<CashMovement> =
        runCatching { q.selectByTill(tillId.toString()).executeAsList().map { it.toMovement() } }.getOrDefault(emptyList())
    /**
     * null means either that no row exists or that the read or mapping failed.
     */
    public fun getById(id: UUID): CashMovement? = runCatching { q.selectById(id.toString()).executeAsOneOrNull()?.toMovement() }.getOrNull()
    public fun pending(limit: Long = 50L): List<CashMovement> =
        runCatching { q.selectPending(limit).executeAsList().map { it.toMovement() } }.getOrDefault(emptyList())
    public fun withPendingPhotos(): List<CashMovement> =
        runCatching { q.selectWithPendingPhotos().executeAsList().map { it.toMovement() } }.getOrDefault(emptyList())
    public fun markDrained(ids: List<UUID>) {
        // Returning early skips the query when the id list is empty.
        if (ids.isEmpty()) return
        // A failure here is dropped, so the caller cannot tell whether the rows were marked.
        runCatching { q.markDrained(ids.map { it.toString() }) }
    }

    /** Persist attachments (with storeId + local cache path)
     *  and flag for the next drain lap. */
    public fun updateAttachments(id: UUID, attachments: List<CashMovementAttachment>, at: OffsetDateTime) {
        // Wrapped in a transaction; a failing step rolls back all steps and the error reaches the
        // caller.
        db.transaction {
            q.updateAttachments(
                attachmentsJson = encodeAttachments(attachments),
                hasPendingPhotos = attachments.pendingPhotoFlag(),
                id = id.toString(),
            )
            q.markPending(id.toString())
            // Re-enqueue under the same id after the persisted update.
            outbox.enqueueForDrain(ENTITY, id.toString(), ROUTING_KEY, at)
        }
    }
    /**
     * On failure this returns 0, which looks the same as an empty table.
     */
    public fun count(): Long = runCatching { q.countAll().executeAsOne() }.getOrDefault(0L)
    public fun pendingCount(): Long = runCatching { q.countPending().executeAsOne() }.getOrDefault(0L)

    /**
     * An unknown type falls back to CashIn, an unreadable amount to zero, and a null performer id
     * to EMPTY_UUID. A bad id, timestamp or day throws, and the runCatching in the calling read
     * catches it.
     */
    private fun CashMovementMirror.toMovement(): CashMovement = CashMovement(
        cashMovementId = UUID.fromString(cashMovementId),
        salesTillId = UUID.fromString(salesTillId),
        type = runCatching { CashMovementType.valueOf(movementType) }.getOrDefault(CashMovementType.CashIn),
        directAmount = runCatching { BigDecimal(amount) }.getOrDefault(BigDecimal.ZERO),
        category = category,
        title = title,
        note = note,
        referenceNo = referenceNo,
        attachments = decodeAttachments(attachmentsJson),
        timestamp = OffsetDateTime.parse(movementTs),
        date = LocalDate.parse(movementDay),
        performedById = performedById?.let(UUID::fromString) ?: EMPTY_UUID,
        performedByName = performedByName,
    )

    public companion object {
        public const val ENTITY: String = "CashMovement"
        public const val ROUTING_KEY: String = "CashMovement.added"
    }
}

/** 1 when any attachment is not yet uploaded, otherwise 0. */
public fun List<CashMovementAttachment>.pendingPhotoFlag(): Long =
    if (any { !it.isUploaded }) 1L else 0L

/**
 * This matches the opening of each encoded attachment object, and decodeAttachments splits the
 * string at these points.
 */
private val OBJECT_START = Regex("""\{"attachmentId"""")

/**
 * An empty list is stored as null, which decodeAttachments reads back as an empty list. Null
 * fields are written as empty strings. attachmentId is written unescaped.
 */
public fun encodeAttachments(attachments: List<CashMovementAttachment>): String? {
    if (attachments.isEmpty()) return null
    return attachments.joinToString(",", "[", "]") { a ->
        "{\"attachmentId\":\"${a.attachmentId}\"," +
            "\"storeId\":\"${jsonEscaped(a.storeId)}\"," +
            "\"fileName\":\"${jsonEscaped(a.fileName ?: "")}\"," +
            "\"note\":\"${jsonEscaped(a.note ?: "")}\"," +
            "\"uploadedAt\":\"${a.uploadedAt?.toString() ?: ""}\"," +
            "\"localPath\":\"${jsonEscaped(a.localPath ?: "")}\"}"
    }
}

public fun decodeAttachments(json: String?): List<CashMovementAttachment> {
    if (json.isNullOrBlank()) return emptyList()
    return OBJECT_START.findAll(json)
        .map { match ->
            val bodyEnd = OBJECT_START.find(json, match.range.last + 1)?.range?.first ?: json.length
            json.substring(match.range.first, bodyEnd)
        }
        .mapNotNull { body ->
            val id = jsonField(body, "attachmentId")?.let { runCatching { UUID.fromString(it) }.getOrNull() }
                ?: return@mapNotNull null
            CashMovementAttachment(
                attachmentId = id,
                storeId = jsonField(body, "storeId") ?: "",
                fileName = jsonField(body, "fileName")?.takeIf { it.isNotBlank() },
                note = jsonField(body, "note")?.takeIf { it.isNotBlank() },
                uploadedAt = jsonField(body, "uploadedAt")?.takeIf { it.isNotBlank() }?.let {
                    // An unparseable uploadedAt becomes null, so that attachment counts as not
                    // uploaded.
                    runCatching { OffsetDateTime.parse(it) }.getOrNull()
                },
                localPath = jsonField(body, "localPath")?.takeIf { it.isNotBlank() },
            )
        }
        .toList()
}

/**
 * This takes the first quoted value for name and allows backslash-escaped characters inside it.
 * For example, "note":"a\"b" yields a"b.
 */
private fun jsonField(s: String, name: String): String? =
    Regex("\"$name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(s)?.groupValues?.get(1)?.jsonUnescaped()

/**
 * Only backslashes and double quotes are escaped, and backslashes go first so the added escapes
 * are not doubled. For example, C:\x becomes C:\\x.
 */
private fun jsonEscaped(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")
/**
 * This reverses jsonEscaped by turning \" into " and \\ into \.
 */
private fun String.jsonUnescaped(): String = replace("\\\"", "\"").replace("\\\\", "\\")
