/*
 * Keeps the app's receiving work usable offline by journaling it in one Room database and
 * replaying it to the back office later. Quick receives, connected-delivery receipts, connected
 * mapping replacements and parcel status updates are each stored as JSON rows. A drain then sends
 * each row and records success, a permanent failure, or a retry time with exponential backoff.
 * Connected confirmations are checked against a delivery snapshot cached earlier by
 * cacheConnectedDelivery, and each connected row is bound to its operation id through a SHA-256
 * hash of its payload, so replays are idempotent. Schema migrations 1 to 8 and the JSON codecs
 * follow the class.
 */
package com.garnevel.quickreceive.data

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.stockops.ConnectedDeliveryDto
import com.garnevel.core.stockops.ConnectedMappingDto
import com.garnevel.core.stockops.ConnectedMappingReplaceOutcome
import com.garnevel.core.stockops.ConnectedMappingReplaceRequest
import com.garnevel.core.stockops.ConnectedMappingReplaceResult
import com.garnevel.core.stockops.ConnectedProductDraftDto
import com.garnevel.core.stockops.ConnectedReceiptEvidenceDto
import com.garnevel.core.stockops.ConnectedReceiptLineSubmitDto
import com.garnevel.core.stockops.ConnectedReceiptSubmitRequest
import com.garnevel.core.stockops.ConnectedReceiptSubmitResult
import com.garnevel.core.stockops.ConnectedReceiveOutcome
import com.garnevel.core.stockops.ConnectedSuggestedProductDto
import com.garnevel.core.stockops.ConsignmentVisitKind
import com.garnevel.core.stockops.InboundShipmentReceive
import com.garnevel.core.stockops.InboundShipmentResult
import com.garnevel.core.stockops.OwnershipMode
import com.garnevel.core.stockops.ParcelConditionDto
import com.garnevel.core.stockops.ParcelPhotoUpload
import com.garnevel.core.stockops.QuickReceiveAttachment
import com.garnevel.core.stockops.QuickReceiveChargeKind
import com.garnevel.core.stockops.QuickReceiveDocumentCharge
import com.garnevel.core.stockops.QuickReceiveLine
import com.garnevel.core.stockops.QuickReceiveSubmitRequest
import com.garnevel.core.stockops.StockOpsApiClient
import com.garnevel.core.stockops.SubmitFailureKind
import com.garnevel.quickreceive.R
import java.io.File
import java.math.BigDecimal
import java.security.MessageDigest
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local queue for quick-receive submissions, together with the stored receive
 * draft and the list of receives the back office rejected.
 */
class QuickReceiveOutbox(context: Context, databaseName: String = "quickreceive.db") {

    /**
     * Only the application context is kept, so the outbox does not hold on to the Activity or
     * Service that created it.
     */
    private val appContext = context.applicationContext

    // Local receive database with every schema migration applied.
    private val db: QuickReceiveDatabase = Room.databaseBuilder(
        appContext, QuickReceiveDatabase::class.java, databaseName,
    ).addMigrations(
        MIGRATION_1_2,
        MIGRATION_2_3,
        MIGRATION_3_4,
        MIGRATION_4_5,
        MIGRATION_5_6,
        MIGRATION_6_7,
        MIGRATION_7_8,
    ).build()

    /**
     * All persisted state, including drafts, queues, caches, mappings and journals, is read and
     * written through this one DAO. Nothing is cached in memory between calls.
     */
    private val dao = db.dao()

    // Application context wrapped with the stored language preference.
    private val localized: Context
        get() = LanguageController.wrap(appContext, "garnevel.quickreceive.prefs")

    /**
     * Stores the draft under the fixed id "active" together with the save time. A blank payload,
     * whether empty or whitespace only, clears the draft instead of storing an empty row.
     */
    suspend fun saveDraft(payloadJson: String) {
        if (payloadJson.isBlank()) dao.clearDraft()
        else dao.saveDraft(
            QuickReceiveDraftEntity(
                "active", payloadJson, System.currentTimeMillis()))
    }

    /**
     * Reassemble the draft in bounded chunks. Byte slices are read starting at
     * offset 1 until the stored length is reached or a slice comes back empty,
     * and the collected bytes are decoded as UTF-8.
     */
    suspend fun loadDraft(): String? {
        // A null length means no draft is stored. The caller then gets null rather than an empty
        // string.
        val total = dao.draftPayloadBytes() ?: return null
        // The buffer is pre-sized to the stored length. coerceAtLeast(0) keeps a negative reported
        // length from making the stream constructor throw.
        val output = java.io.ByteArrayOutputStream(total.toInt().coerceAtLeast(0))
        var startByte = 1L
        while (startByte <= total) {
            // Reads at most 524,288 bytes per call. For a 1,200,000-byte draft, slices start at
            // offsets 1, 524,289 and 1,048,577. The third slice returns the last 151,424 bytes, so
            // startByte reaches 1,200,001 and the loop ends.
            val chunk = dao.draftPayloadSlice(startByte, 524_288)
            // An empty or null slice before the stored length is reached ends the read early.
            // Whatever bytes were collected so far are returned as the draft.
            if (chunk == null || chunk.isEmpty()) return output.toString(Charsets.UTF_8.name())
            output.write(chunk)
            // The offset advances by the bytes actually returned. A slice shorter than requested
            // therefore never skips data.
            startByte += chunk.size
        }
        return output.toString(Charsets.UTF_8.name())
    }
    suspend fun clearDraft() = dao.clearDraft()

    /**
     * Clear every table of the local receive database.
     */
    fun wipe() {
        // Room clears every table of this database, including the queues, caches, mappings and
        // drafts, in one call. Room rejects this call on the main thread, so callers need a
        // background thread.
        db.clearAllTables()
    }
    // -- Offline outbox ---------------------------------------------------------

    /**
     * Queue a receive for a later drain and return its goods-receiving id.
     */
    suspend fun enqueue(request: QuickReceiveSubmitRequest): String {
        // The goods-receiving id is both the row key and the value handed back to the caller.
        // Later drains and the rejected list refer to the receive by this id.
        val id = request.goodsReceivingId.toString()
        // The request is stored as the JSON text from encodeOutboxPayload, with the enqueue time
        // in milliseconds.
        dao.enqueue(QuickReceiveOutboxEntity(id, request.toJson().toString(), System.currentTimeMillis()))
        return id
    }

    /**
     * Drain the queue. Success and permanent rejection both remove the row; a
     * permanent rejection is recorded to [rejected] first. Other failures and
     * requests that could not be sent stay queued.
     */
    suspend fun drain(client: StockOpsApiClient): DrainOutcome {
        // Starts true and turns false as soon as any entry is left in the queue. The caller can
        // therefore tell whether this pass emptied it.
        var allDrained = true
        var rejectedThisPass = 0
        // Rows are sent one at a time, in the order dao.queued() returns them. A failing row does
        // not stop the rows after it.
        for (entity in dao.queued()) {
            val request = JSONObject(entity.payloadJson).toSubmitRequest()
            // The send runs inside sendOrNull, so any exception other than cancellation becomes
            // null. A null result leaves the row queued for the next drain.
            when (val result = sendOrNull { QuickReceiveOutboxSubmitQuickReceive(client, request)() }) {
                null -> allDrained = false
                else -> when {
                    // On success the row is removed and nothing else is stored locally.
                    result.success -> dao.removeQueued(entity.goodsReceivingId)
                    result.failureKind == SubmitFailureKind.Permanent -> {
                        // The rejection is recorded before the queued row is removed. If recording
                        // throws, the receive stays queued instead of disappearing. A blank or
                        // missing server message is replaced by a fixed fallback text.
                        dao.recordRejected(
                            QuickReceiveRejectedEntity(
                                entity.goodsReceivingId,
                                entity.payloadJson,
                                request.supplierName,
                                result.errorCode,
                                result.error?.takeUnless { it.isBlank() }
                                    ?: "Back office rejected this receive.",
                                System.currentTimeMillis(),
                            ),
                        )
                        dao.removeQueued(entity.goodsReceivingId)
                        // Counts only the permanent rejections of this pass. Successes and retries
                        // are not included.
                        rejectedThisPass++
                    }
                    else -> allDrained = false
                }
            }
        }
        // Reports whether the queue was fully handled and how many receives were moved to the
        // rejected list.
        return DrainOutcome(allDrained, rejectedThisPass)
    }

    /**
     * Lists the receives the back office permanently refused, as recorded by drain.
     */
    suspend fun rejected(): List<QuickReceiveRejectedEntity> = dao.rejected()
    suspend fun clearRejected() = dao.clearRejected()
    /**
     * Number of plain quick receives still waiting in the queue. Connected and parcel outboxes are
     * not included.
     */
    suspend fun pendingCount(): Int = dao.pendingCount()


    /**
     * Stores a delivery header and all its lines as the snapshot that later confirmations are
     * validated against. Decimals are stored as plain strings and suggestions as JSON text. Each
     * line key is the delivery key plus "|" and the delivery line id.
     */
    suspend fun cacheConnectedDelivery(delivery: ConnectedDeliveryDto) {
        // The key joins account, connection and delivery id. The same delivery seen from two
        // accounts or connections therefore gets two separate cache entries.
        val deliveryKey = connectedDeliveryKey(delivery.accountNo, delivery.connectionId, delivery.deliveryId)
        dao.cacheConnectedDelivery(
            header = ConnectedDeliveryEntity(
                deliveryKey,
                delivery.accountNo,
                delivery.connectionId.toString(),
                delivery.deliveryId.toString(),
                delivery.deliveryRevision,
                delivery.deliveryRevisionId.toString(),
                delivery.status,
                delivery.displayName,
                delivery.updatedAt,
            ),
            lines = delivery.lines.map { line ->
                ConnectedDeliveryLineEntity(
                    "$deliveryKey|${line.deliveryLineId}",
                    deliveryKey,
                    delivery.accountNo,
                    delivery.connectionId.toString(),
                    delivery.deliveryId.toString(),
                    line.deliveryLineId.toString(),
                    line.vendorProductId.toString(),
                    line.vendorProductRevision,
                    line.sku,
                    line.barcode,
                    line.name,
                    line.unitName,
                    line.sellingPrice?.toPlainString(),
                    line.declaredQuantity.toPlainString(),
                    line.batchNo,
                    line.expiryDate,
                    encodeSuggestions(line.suggestions),
                    line.vendorBarcodeUnregistered,
                )
            },
        )
    }

    /**
     * Cached deliveries of one account and connection, with the connection id compared as its
     * string form.
     */
    suspend fun connectedDeliveries(accountNo: String, connectionId: UUID): List<ConnectedDeliveryEntity> =
        dao.connectedDeliveries(accountNo, connectionId.toString())

    /**
     * Cached deliveries of the account that the DAO treats as receivable, across all connections.
     */
    suspend fun allReceivableConnectedDeliveries(accountNo: String): List<ConnectedDeliveryEntity> =
        dao.allReceivableConnectedDeliveries(accountNo)

    /**
     * Cached lines of one delivery, as validated by validateConnectedSnapshot.
     */
    suspend fun connectedDeliveryLines(
        accountNo: String,
        connectionId: UUID,
        deliveryId: UUID,
    ): List<ConnectedDeliveryLineEntity> = dao.connectedDeliveryLines(
        accountNo,
        connectionId.toString(),
        deliveryId.toString(),
    )

    /**
     * Looks up the remembered mapping for a vendor product using the same account, connection and
     * vendor product key that upsertConnectedMapping writes.
     */
    suspend fun connectedMapping(
        accountNo: String,
        connectionId: UUID,
        vendorProductId: UUID,
    ): ConnectedProductMappingEntity? = dao.connectedMapping(
        connectedMappingKey(accountNo, connectionId, vendorProductId),
    )

    /**
     * Journal row of a connected receipt, or null when this operation id has never been confirmed
     * or journaled.
     */
    suspend fun connectedReceipt(operationId: String): ConnectedReceiptEntity? = dao.connectedReceipt(operationId)

    /**
     * Removes a refused connected receipt identified by its operation id. What else the DAO
     * removes with it is decided there.
     */
    suspend fun discardRefusedConnectedReceipt(operationId: String) {
        dao.discardRefusedConnectedReceipt(operationId)
    }

    /**
     * Confirms a connected delivery without a network call. It checks idempotency, the
     * one-receipt-per-delivery rule, the cached snapshot and the mappings. It then stores the
     * receipt, the pending stock rows and an outbox entry in a single DAO call. It returns the
     * receipt state, which is "Pending" for a new confirmation.
     */
    suspend fun confirmConnectedOffline(request: ConnectedReceiptSubmitRequest): String {
        val payload = encodeConnectedReceiptPayload(request).toString()
        // The hash is taken over the exact encoded text. Any change to the request, even a note,
        // produces a different hash for the same operation id.
        val hash = connectedPayloadHash(payload)
        val operationId = request.operationId.toString()
        // The replay check runs before the per-delivery check. A repeated confirmation with the
        // same id and payload returns its current state instead of failing as "already received".
        dao.connectedReceipt(operationId)?.let { existing ->
            require(existing.payloadHash == hash) {
                "Operation id is already bound to a different connected receipt payload."
            }
            return existing.state
        }
        // One receipt per account, connection and delivery. A second confirmation under a new
        // operation id is refused while the first one is journaled. The unique index added in
        // version 4 enforces the same rule in the database.
        require(
            dao.connectedReceiptForDelivery(
                request.accountNo,
                request.connectionId.toString(),
                request.deliveryId.toString(),
            ) == null,
        ) { "This connected delivery has already been received or is awaiting recovery." }

        // Throws unless the request matches the cached receivable snapshot line for line.
        val deliveryLines = validateConnectedSnapshot(request)
        // Builds a map from vendor product id to its remembered mapping, or null, while applying
        // the offline rules to each line. For example, a line with no remembered mapping may only
        // be confirmed with an accepted quantity of zero.
        val mappings = request.lines.associate { line ->
            require(line.acceptedQuantity >= BigDecimal.ZERO) { "Accepted quantity cannot be negative." }
            val mapping = dao.connectedMapping(
                connectedMappingKey(request.accountNo, request.connectionId, line.vendorProductId),
            )
            when {
                // Choosing an existing product or creating one always fails here, with a localized
                // message for the user.
                line.productId != null || line.createProduct != null -> {
                    // Choosing or creating a product is only allowed online.
                    throw IllegalArgumentException(
                        localized.getString(R.string.connected_mapping_online_required),
                    )
                }
                // A line that names a mapping id must name exactly the mapping remembered for its
                // vendor product.
                line.productMappingId != null -> {
                    require(
                        mapping?.productMappingId == line.productMappingId.toString() &&
                            line.productId == null &&
                            line.createProduct == null,
                    ) { "The remembered mapping is inactive or does not match the receipt." }
                }
                // With a remembered mapping and no mapping id on the line, the remembered mapping
                // is used unchanged.
                mapping != null -> {
                    require(line.productId == null && line.createProduct == null) {
                        "An existing mapping cannot be replaced during receipt confirmation."
                    }
                }
                else -> {
                    // No mapping at all allows only a zero accepted quantity. This branch uses
                    // check, so it throws IllegalStateException, while the others throw
                    // IllegalArgumentException.
                    check(line.acceptedQuantity <= BigDecimal.ZERO) { "A mapping is required for every accepted quantity above zero." }
                }
            }
            line.vendorProductId to mapping
        }
        // One timestamp serves as the confirmation time, the outbox creation time and the first
        // attempt time.
        val now = System.currentTimeMillis()
        // The receipt journal, pending stock rows and outbox entry are handed to the DAO together.
        // Whether they are written atomically is decided by the DAO. The three null arguments
        // after "Pending" leave the result fields of the receipt empty until a sync fills them.
        dao.confirmConnectedOffline(
            ConnectedReceiptEntity(
                operationId,
                request.accountNo,
                request.connectionId.toString(),
                request.deliveryId.toString(),
                hash,
                payload,
                "Pending",
                null,
                null,
                null,
                null,
                now,
                null,
            ),
            request.lines.filter { it.acceptedQuantity > BigDecimal.ZERO }.map { line ->
                ConnectedPendingStockEntity(
                    "$operationId|${line.deliveryLineId}",
                    request.accountNo,
                    operationId,
                    line.deliveryLineId.toString(),
                    (line.productId
                        ?: mappings[line.vendorProductId]?.productId?.let(UUID::fromString))?.toString(),
                    line.acceptedQuantity.toPlainString(),
                    null,
                    "Pending",
                )
            },
            // The aggregate key leaves out the delivery revision.
            ConnectedReceiveOutboxEntity(
                operationId,
                request.accountNo,
                connectedAggregateKey(request.accountNo, request.connectionId, request.deliveryId),
                1,
                hash,
                payload,
                "Pending",
                0,
                now,
                null,
                now,
            ),
        )
        // A new offline confirmation always starts in "Pending". The drain moves it on later.
        return "Pending"
    }


    /**
     * Journals a receipt whose mapping choice needs the server: at least one line must pick or
     * create a product. It is stored with state "OnlineReconcile", and no pending stock rows are
     * written. It returns the stored state.
     */
    suspend fun journalConnectedOnline(request: ConnectedReceiptSubmitRequest): String {
        // Receipts without a new product choice must go through confirmConnectedOffline instead.
        // This method refuses them.
        require(request.lines.any { it.productId != null || it.createProduct != null }) {
            "Online reconciliation is reserved for a new retailer mapping choice."
        }
        val payload = encodeConnectedReceiptPayload(request).toString()
        val hash = connectedPayloadHash(payload)
        val operationId = request.operationId.toString()
        // A replay of the same operation returns its recorded state; a different payload is rejected.
        val existing = dao.connectedReceipt(operationId)
        // For example, a replay of an operation stored as "RetryAt" returns "RetryAt". The caller
        // in reconcileConnectedOnlineDetailed then sends it again.
        if (existing != null) {
            require(existing.payloadHash == hash) {
                "Operation id is already bound to a different connected receipt payload."
            }
            return existing.state
        }
        // The same one-receipt-per-delivery rule as the offline path applies.
        require(
            dao.connectedReceiptForDelivery(
                request.accountNo,
                request.connectionId.toString(),
                request.deliveryId.toString(),
            ) == null
        ) {
            "This connected delivery has already been received or is awaiting recovery."
        }
        // The returned cached lines are not needed here; only the validation matters.
        validateConnectedSnapshot(request)
        val now = System.currentTimeMillis()
        // Unlike the offline path, only the receipt and its outbox entry are written. Stock
        // follows from the server response.
        dao.journalConnectedOnline(
            ConnectedReceiptEntity(
                operationId,
                request.accountNo,
                request.connectionId.toString(),
                request.deliveryId.toString(),
                hash,
                payload,
                "OnlineReconcile",
                null,
                null,
                null,
                null,
                now,
                null,
            ),
            ConnectedReceiveOutboxEntity(
                operationId,
                request.accountNo,
                connectedAggregateKey(request.accountNo, request.connectionId, request.deliveryId),
                1,
                hash,
                payload,
                "OnlineReconcile",
                0,
                now,
                null,
                now,
            ),
        )
        // A newly journaled online receipt always reports "OnlineReconcile".
        return "OnlineReconcile"
    }

    /**
     * Same as reconcileConnectedOnlineDetailed, but only the final state string is returned.
     */
    internal suspend fun reconcileConnectedOnlineWith(
        request: ConnectedReceiptSubmitRequest,
        sender: suspend (ConnectedReceiptSubmitRequest) -> ConnectedReceiptSubmitResult,
    ): String = reconcileConnectedOnlineDetailed(request, sender).state

    /**
     * Journals the receipt, sends it at once through the given sender by draining the account's
     * connected outbox, and reports the outbox state afterwards. It also reports any collision
     * barcode returned for this operation.
     */
    internal suspend fun reconcileConnectedOnlineDetailed(
        request: ConnectedReceiptSubmitRequest,
        sender: suspend (ConnectedReceiptSubmitRequest) -> ConnectedReceiptSubmitResult,
    ): ConnectedOnlineReconcileOutcome {
        // May return a state stored earlier when this is a replay of an operation that was already
        // journaled.
        val journaled = journalConnectedOnline(request)
        // Already finished operations are reported without another send.
        if (journaled == "Synced" || journaled == "NeedsAttention") {
            // No barcode is reported for an operation that finished in an earlier call.
            return ConnectedOnlineReconcileOutcome(journaled, null)
        }
        // Journaling always leaves an outbox row. requireNotNull throws IllegalArgumentException
        // if the DAO returns none.
        val outbox = requireNotNull(dao.connectedOutbox(request.operationId.toString()))
        // Moves the row back to "OnlineReconcile" with its next attempt set to now. The attempt
        // count and last error are kept, so the drain below can send it without waiting for its
        // backoff.
        dao.updateConnectedOutbox(
            outbox.operationId,
            "OnlineReconcile",
            outbox.attemptCount,
            System.currentTimeMillis(),
            outbox.error,
        )
        // The drain may send other pending entries for the account too; only this operation's
        // reply sets the collision barcode.
        val collisionBarcode = Ref.ObjectRef<String?>()
        // The drain covers every ready entry of the account, not just this request.
        drainConnectedWith(
            request.accountNo,
            QuickReceiveOutboxCollisionBarcodeRecorder(sender, request, collisionBarcode)::invoke,
        )
        // A missing outbox row after the drain is reported as "NeedsAttention".
        val state = dao.connectedOutbox(request.operationId.toString())?.state ?: "NeedsAttention"
        return ConnectedOnlineReconcileOutcome(state, collisionBarcode.element)
    }



    /**
     * Checks a connected confirmation against the cached "Issued"/"InTransit" delivery:
     * cached delivery present and receivable, revision id + stamp match, the complete unique
     * cached line set, matching product and declared quantity per line, and no negative
     * accepted quantity. Returns the cached lines once every check passes.
     */
    private suspend fun validateConnectedSnapshot(
        request: ConnectedReceiptSubmitRequest
    ): List<ConnectedDeliveryLineEntity> {
        // Uses the same composite key that cacheConnectedDelivery wrote.
        val key = connectedDeliveryKey(request.accountNo, request.connectionId, request.deliveryId)
        val delivery = dao.connectedDelivery(
            key, request.accountNo, request.connectionId.toString(), request.deliveryId.toString()
        )
        // Only the cached statuses "Issued" and "InTransit" count as receivable. A delivery that
        // was never cached fails the same check.
        require(delivery != null && delivery.status in setOf("Issued", "InTransit")) {
            "A cached receivable connected delivery is required before confirmation."
        }
        // Both the revision number and the revision id must match the cached header. A newer
        // server revision therefore has to be re-cached before confirming.
        require(
            delivery.deliveryRevision == request.deliveryRevision &&
                delivery.deliveryRevisionId == request.deliveryRevisionId.toString()
        ) { "The cached delivery revision does not match this receipt." }

        val cachedLines = dao.connectedDeliveryLines(
            request.accountNo, request.connectionId.toString(), request.deliveryId.toString()
        )
        // The submitted lines must cover the cached set exactly, each line once.
        require(cachedLines.size == request.lines.size) {
            "The complete cached delivery line set is required."
        }
        // Together with the size check, distinct line ids mean every cached line is covered
        // exactly once. For example, 3 cached lines with request ids A, B, B fail here, even
        // though the count is 3.
        require(request.lines.map { it.deliveryLineId }.distinct().size == request.lines.size) {
            "The complete cached delivery line set is required."
        }
        for (line in request.lines) {
            require(line.acceptedQuantity >= BigDecimal.ZERO) { "Accepted quantity cannot be negative." }
            // singleOrNull also fails the check when the cache holds the line id twice.
            val cached = cachedLines.singleOrNull { it.deliveryLineId == line.deliveryLineId.toString() }
            // Declared quantities are compared with compareTo, so a cached "5" matches a requested
            // 5.00. equals would treat the two as different because of their scale.
            require(
                cached != null &&
                    cached.vendorProductId == line.vendorProductId.toString() &&
                    BigDecimal(cached.declaredQuantity).compareTo(line.declaredQuantity) == 0
            ) { "A receipt line does not match the cached immutable delivery snapshot." }
        }
        return cachedLines
    }

    /** Drains pending connected receipts through the given client. */
    suspend fun drainConnected(client: StockOpsApiClient, accountNo: String): ConnectedDrainOutcome =
        drainConnectedWith(accountNo, QuickReceiveOutboxConnectedReceiptSender(client)::invoke)



    /**
     * Sends the account's ready connected receipts one by one through the sender and records each
     * outcome. It returns whether no entry was left for a retry and how many entries ended
     * permanently. Decode failures and rejections count as permanent.
     */
    internal suspend fun drainConnectedWith(
        accountNo: String,
        sender: suspend (ConnectedReceiptSubmitRequest) -> ConnectedReceiptSubmitResult,
    ): ConnectedDrainOutcome {
        // Set when an entry has to be retried later.
        var anyFailure = false
        // Counts entries that failed permanently.
        var drained = 0
        // One timestamp for the whole pass. Readiness, the claim time and every backoff are
        // computed from it.
        val now = System.currentTimeMillis()
        // The DAO decides which rows are ready at this time. Rows are processed in the order it
        // returns them.
        for (entity in dao.connectedOutboxReady(accountNo, now)) {
            // The attempt number counts the current try. It is used for the claim and for any
            // backoff set below.
            val attempted = entity.attemptCount + 1
            // Persist the claim before side effects.
            dao.updateConnectedOutbox(entity.operationId, "InFlight", attempted, now, null)
            // The stored payload must pass version, account, hash and metadata checks. Any
            // exception there turns into null.
            val request = runCatching { decodeValidatedConnectedOutbox(entity, accountNo) }.getOrNull()
            if (request == null) {
                // An unreadable or mismatched payload cannot succeed on a later attempt, so it is
                // failed permanently instead of retried.
                dao.applyConnectedPermanentFailure(
                    entity.operationId,
                    attempted,
                    "Stored receipt payload is invalid",
                )
                drained += 1
                continue
            }
            // A thrown exception yields a null result. The else branch then treats it as a network
            // failure.
            val result = sendOrNull { QuickReceiveOutboxSendConnectedReceipt(sender, request)() }
            when (result?.outcome) {
                ConnectedReceiveOutcome.Success -> {
                    // A Success reply is applied only if its lines pass the consistency check
                    // below. Otherwise it is rescheduled as malformed.
                    val responseLines = result.lines
                    // Duplicate response line ids collapse in this map. The size comparison just
                    // below catches that case.
                    val responseByLine = responseLines.associateBy { it.deliveryLineId }
                    // Every request line needs a matching response line with the same quantity
                    // and, for positive quantities, a usable product mapping.
                    val malformed = responseLines.size != request.lines.size ||
                        responseByLine.size != responseLines.size ||
                        request.lines.any { requestLine ->
                            val responseLine = responseByLine[requestLine.deliveryLineId]
                            // The local mapping is read so that a response without full mapping
                            // details can still be accepted when it names the mapping already
                            // remembered.
                            val localMapping = dao.connectedMapping(
                                connectedMappingKey(
                                    request.accountNo,
                                    request.connectionId,
                                    requestLine.vendorProductId,
                                ),
                            )
                            // Complete mapping details are a revision, a non-blank code and name,
                            // and a non-null update flag.
                            val responseMappingComplete = responseLine?.mappedVendorProductRevision != null &&
                                !responseLine.retailerProductCode.isNullOrBlank() &&
                                !responseLine.retailerProductName.isNullOrBlank() &&
                                responseLine.vendorUpdateAvailable != null
                            // Both the mapping id and the product id must equal the remembered
                            // ones, compared as strings.
                            val matchesLocalMapping = localMapping != null &&
                                responseLine != null &&
                                localMapping.productMappingId == responseLine.productMappingId?.toString() &&
                                localMapping.productId == responseLine.productId?.toString()
                            // A request line is well-formed when the response carries the same
                            // accepted quantity. A positive quantity also needs product, mapping
                            // and stock movement ids, plus complete or matching mapping data. For
                            // example, requested 4 with a response of 4 and a stock movement id
                            // passes, while a response of 3 fails.
                            !(
                                responseLine != null &&
                                    responseLine.acceptedQuantity.compareTo(requestLine.acceptedQuantity) == 0 &&
                                    (
                                        requestLine.acceptedQuantity <= BigDecimal.ZERO ||
                                            responseLine.productId != null &&
                                            responseLine.productMappingId != null &&
                                            responseLine.stockMovementId != null &&
                                            (responseMappingComplete || matchesLocalMapping)
                                        )
                                )
                        }
                    // Missing receipt or goods-receiving ids also make the reply malformed. It is
                    // retried with backoff rather than failed.
                    if (result.receiptId == null || result.goodsReceivingId == null || malformed) {
                        anyFailure = true
                        dao.updateConnectedOutbox(
                            entity.operationId,
                            "RetryAt",
                            attempted,
                            now + retryDelay(attempted),
                            "Malformed success response",
                        )
                    } else {
                        // Runs only after the whole reply was accepted, so partial replies never
                        // change remembered mappings.
                        for (responseLine in responseLines) {
                            // single cannot fail here, because the malformed check already matched
                            // every response line to a request line.
                            val requestLine = request.lines.single { it.deliveryLineId == responseLine.deliveryLineId }
                            val mappingRevision = responseLine.mappedVendorProductRevision
                            val retailerCode = responseLine.retailerProductCode
                            val retailerName = responseLine.retailerProductName
                            // Only a response line with complete mapping data is remembered. A
                            // line accepted through the local-mapping match keeps the mapping
                            // already stored.
                            if (responseLine.productMappingId != null &&
                                responseLine.productId != null &&
                                mappingRevision != null &&
                                !retailerCode.isNullOrBlank() &&
                                !retailerName.isNullOrBlank()
                            ) {
                                // The mapping is stored as active under the vendor product's key,
                                // replacing any earlier one.
                                dao.upsertConnectedMapping(
                                    ConnectedProductMappingEntity(
                                        connectedMappingKey(
                                            request.accountNo,
                                            request.connectionId,
                                            requestLine.vendorProductId,
                                        ),
                                        request.accountNo,
                                        request.connectionId.toString(),
                                        requestLine.vendorProductId.toString(),
                                        mappingRevision,
                                        responseLine.productMappingId.toString(),
                                        responseLine.productId.toString(),
                                        retailerCode,
                                        retailerName,
                                        true,
                                        now,
                                    ),
                                )
                            }
                        }
                        // Mapping persistence has already run above.
                        dao.applyConnectedSuccess(entity.operationId, result, now)
                    }
                }
                // A permanent rejection stores the server error, error code and collision barcode,
                // and counts toward drained.
                ConnectedReceiveOutcome.Permanent -> {
                    dao.applyConnectedPermanentFailure(
                        entity.operationId,
                        attempted,
                        result.error ?: "Back office rejected this connected receipt",
                        result.errorCode,
                        result.collisionBarcode,
                    )
                    drained += 1
                }
                // AuthRequired puts the row back to "Pending" with backoff instead of "RetryAt".
                // This also marks the pass as not fully drained.
                ConnectedReceiveOutcome.AuthRequired -> {
                    anyFailure = true
                    dao.updateConnectedOutbox(
                        entity.operationId,
                        "Pending",
                        attempted,
                        now + retryDelay(attempted),
                        result.error,
                    )
                }
                else -> {
                    // Covers a null result and any other outcome. The row gets "RetryAt" with
                    // backoff and a network error text when the server gave none.
                    anyFailure = true
                    dao.updateConnectedOutbox(
                        entity.operationId,
                        "RetryAt",
                        attempted,
                        now + retryDelay(attempted),
                        result?.error ?: "Network unavailable",
                    )
                }
            }
        }
        // The first value is true only when no entry needs a retry. The second is the number of
        // entries that ended permanently.
        return ConnectedDrainOutcome(!anyFailure, drained)
    }


    /**
     * Counts of mapping replacements by outcome: synced, needing attention, and scheduled for
     * retry.
     */
    data class ConnectedMappingReplacementDrainSummary(
        val synced: Int,
        val needsAttention: Int,
        val retryScheduled: Int,
    )

    /**
     * Pending stock rows of the whole account, written by offline confirmations.
     */
    suspend fun connectedPendingStock(accountNo: String): List<ConnectedPendingStockEntity> =
        dao.connectedPendingStock(accountNo)

    /**
     * Pending stock rows of one delivery, looked up with the connection and delivery ids as
     * strings.
     */
    suspend fun connectedPendingStock(
        accountNo: String,
        connectionId: UUID,
        deliveryId: UUID,
    ): List<ConnectedPendingStockEntity> =
        dao.connectedPendingStockForDelivery(accountNo, connectionId.toString(), deliveryId.toString())

    /**
     * Remembers a mapping obtained elsewhere as active, replacing any earlier mapping for the same
     * vendor product. The update time is set to now.
     */
    suspend fun rememberConnectedMapping(
        accountNo: String,
        connectionId: UUID,
        mapping: ConnectedMappingDto,
    ) {
        dao.upsertConnectedMapping(
            ConnectedProductMappingEntity(
                mappingKey = connectedMappingKey(accountNo, connectionId, mapping.vendorProductId),
                accountNo = accountNo,
                connectionId = connectionId.toString(),
                vendorProductId = mapping.vendorProductId.toString(),
                vendorProductRevision = mapping.vendorProductRevision,
                productMappingId = mapping.productMappingId.toString(),
                productId = mapping.productId.toString(),
                productCode = mapping.productCode,
                productName = mapping.productName,
                isActive = true,
                updatedAtMillis = System.currentTimeMillis(),
            )
        )
    }

    /**
     * Journals a mapping replacement once per operation id and once per vendor product at a time.
     * It returns the request that is actually journaled, which may be an earlier active
     * replacement instead of the one passed in.
     */
    private suspend fun journalConnectedMappingReplacement(
        requested: ConnectedMappingReplaceRequest,
    ): ConnectedMappingReplaceRequest {
        // Throws when the account or the reason is blank.
        require(requested.accountNo.isNotBlank() && requested.reason.isNotBlank()) {
            "Replacement tenant and reason are required."
        }

        // As with receipts, the hash binds the operation id to this exact encoded text.
        val payloadText = encodeConnectedMappingReplacementPayload(requested).toString()
        val payloadHash = connectedPayloadHash(payloadText)
        // Replaying the same operation id with the same payload returns the stored request
        // unchanged.
        val existing = dao.connectedMappingReplacementOutbox(requested.operationId.toString())
        if (existing != null) {
            require(existing.payloadHash == payloadHash) {
                "Operation id is already bound to a different mapping replacement payload."
            }
            return decodeValidatedConnectedMappingReplacementOutbox(existing, requested.accountNo)
        }

        // The aggregate key is the mapping key, so only one replacement per vendor product is
        // active at a time.
        val key = connectedMappingKey(requested.accountNo, requested.connectionId, requested.vendorProductId)
        // An active replacement for the same vendor product is accepted only when it asks for the
        // same product with the same reason. Its own operation id is then returned and used for
        // the rest of the call.
        dao.activeConnectedMappingReplacement(requested.accountNo, key)?.let { activeEntity ->
            val active = decodeValidatedConnectedMappingReplacementOutbox(activeEntity, requested.accountNo)
            require(
                active.connectionId == requested.connectionId &&
                    active.vendorProductId == requested.vendorProductId &&
                    active.productId == requested.productId &&
                    active.reason == requested.reason
            ) {
                "A different mapping replacement is already awaiting reconciliation."
            }
            return active
        }

        // A new replacement starts in "OnlineReconcile" with no attempts and is due at once.
        val now = System.currentTimeMillis()
        dao.insertConnectedMappingReplacementOutbox(
            ConnectedMappingReplacementOutboxEntity(
                operationId = requested.operationId.toString(),
                accountNo = requested.accountNo,
                aggregateKey = key,
                payloadVersion = 1,
                payloadHash = payloadHash,
                payloadJson = payloadText,
                state = "OnlineReconcile",
                attemptCount = 0,
                error = null,
                nextAttemptAtMillis = now,
                createdAtMillis = now,
            )
        )
        return requested
    }

    /**
     * Sends a mapping replacement right away through the API client and returns the resulting
     * outbox state.
     */
    suspend fun reconcileConnectedMappingReplacement(
        requested: ConnectedMappingReplaceRequest,
        api: StockOpsApiClient,
    ): String = reconcileConnectedMappingReplacementWith(requested) { api.replaceConnectedConsignmentMapping(it) }

    /**
     * Journals the replacement, drains the account's replacements through the sender, then returns
     * the stored state of the journaled operation.
     */
    internal suspend fun reconcileConnectedMappingReplacementWith(
        requested: ConnectedMappingReplaceRequest,
        sender: suspend (ConnectedMappingReplaceRequest) -> ConnectedMappingReplaceResult,
    ): String {
        val created = journalConnectedMappingReplacement(requested)
        // Looks up the row by the returned operation id, which may belong to an earlier active
        // replacement.
        val queued = requireNotNull(dao.connectedMappingReplacementOutbox(created.operationId.toString()))
        // A finished replacement is reported without being sent again.
        if (queued.state == "Synced" || queued.state == "NeedsAttention") return queued.state
        // Resets the row to "OnlineReconcile" with its next attempt at now. The attempt count and
        // error are kept for the drain below.
        dao.updateConnectedMappingReplacementOutbox(
            operationId = queued.operationId,
            state = "OnlineReconcile",
            attempts = queued.attemptCount,
            next = System.currentTimeMillis(),
            error = queued.error,
        )
        // Other ready replacements of the same account are sent in this drain too.
        drainConnectedMappingReplacementsWith(created.accountNo, sender)
        // Throws if the row no longer exists after the drain.
        return requireNotNull(dao.connectedMappingReplacementOutbox(created.operationId.toString())).state
    }

    /**
     * Queues a parcel status update under a fresh random operation id. Calling it twice for one
     * shipment therefore stores two rows. Photos are kept as file paths in the payload.
     */
    suspend fun enqueueParcelReceive(receive: InboundShipmentReceive, photoPaths: List<String> = emptyList()): Boolean {
        val payload = encodeParcelReceivePayload(receive, photoPaths)
        val now = System.currentTimeMillis()
        // Returns false instead of throwing when the insert fails.
        return runCatching {
            dao.insertParcelStatusOutbox(
                ParcelStatusOutboxEntity(
                    operationId = UUID.randomUUID().toString(),
                    inboundShipmentId = receive.inboundShipmentId.toString(),
                    payloadJson = payload.toString(),
                    state = "Pending",
                    attemptCount = 0,
                    nextAttemptAtMillis = now,
                    error = null,
                    createdAtMillis = now,
                )
            )
        }.isSuccess
    }



    /**
     * Shipment ids that do not parse as UUIDs are skipped rather than failing the whole set.
     */
    suspend fun pendingParcelShipmentIds(): Set<UUID> =
        dao.pendingParcelShipmentIds().mapNotNull { runCatching { UUID.fromString(it) }.getOrNull() }.toSet()

    /**
     * Drains parcel status updates through the API client. It returns true when nothing is left
     * for a retry.
     */
    suspend fun drainParcelStatuses(client: StockOpsApiClient): Boolean =
        drainParcelStatusesWith(QuickReceiveOutboxInboundShipmentSender(client)::invoke)

    // Photos are stored by file path; the bytes are read and sent as base64 at replay time.
    private fun readParcelPhotos(paths: List<String>): List<ParcelPhotoUpload> =
        paths.mapNotNull { path ->
            val file = File(path)
            // Missing or empty photo files are left out silently. The update is still sent without
            // them.
            if (!file.exists() || file.length() == 0L) return@mapNotNull null
            // A file that cannot be read is skipped. Every photo is labelled with the extension
            // ".jpg", whatever the file holds.
            runCatching {
                ParcelPhotoUpload(
                    contentBase64 = Base64.getEncoder().encodeToString(file.readBytes()),
                    extension = ".jpg",
                    fileName = file.name
                )
            }.getOrNull()
        }

    /**
     * Sends each ready parcel update once. Rows that cannot be decoded, that succeed or that are
     * rejected are deleted. Only a failed send is kept for a retry with backoff.
     */
    internal suspend fun drainParcelStatusesWith(
        sender: suspend (InboundShipmentReceive) -> InboundShipmentResult
    ): Boolean {
        // One timestamp is used for readiness and for the backoff of every row in this pass.
        val now = System.currentTimeMillis()
        var retry = false
        // Rows are not claimed before sending. A row stays as it is until its outcome is written.
        dao.parcelStatusReady(now).forEach { row ->
            val payload = row.payloadJson
                .let { runCatching { JSONObject(it) }.getOrNull() }
            // Photos are read from disk now, at send time, and replace whatever photo list the
            // decoded request carries.
            val request = payload?.let { runCatching { decodeParcelReceivePayload(it) }.getOrNull() }
                ?.copy(photos = readParcelPhotos(decodeParcelPhotoPaths(payload)))
            if (request == null) {
                // A row whose JSON or fields cannot be decoded is deleted, because it cannot be
                // sent later either.
                dao.deleteParcelStatusOutbox(row.operationId); return@forEach
            }
            val outcome = sendOrNull { QuickReceiveOutboxSendInboundShipment(sender, request)() }
            when {
                // Any exception during the send lands here. For example, a row at 2 attempts moves
                // to 3 and is due 8,000 ms later.
                outcome == null -> {
                    dao.updateParcelStatusOutbox(
                        row.operationId,
                        "RetryAt",
                        row.attemptCount + 1,
                        now + retryDelay(row.attemptCount + 1),
                        "Network unavailable"
                    )
                    retry = true
                }
                // A successful update is removed. A rejection below is removed the same way.
                outcome.success -> dao.deleteParcelStatusOutbox(row.operationId)
                else -> {
                    // Rejected: dropped without retry
                    dao.deleteParcelStatusOutbox(row.operationId)
                }
            }
        }
        // True when no row was rescheduled in this pass.
        return !retry
    }

    /**
     * Drains the account's mapping replacements through the API client.
     */
    suspend fun drainConnectedMappingReplacements(
        client: StockOpsApiClient,
        accountNo: String
    ): ConnectedDrainOutcome = drainConnectedMappingReplacementsWith(accountNo, QuickReceiveOutboxMappingReplacementSender(client)::invoke)



    // Drains the stored connected-mapping replacements: sends each ready entry once, records the
    // outcome in the outbox and reports whether any entry must be retried.
    internal suspend fun drainConnectedMappingReplacementsWith(
        accountNo: String,
        sender: suspend (ConnectedMappingReplaceRequest) -> ConnectedMappingReplaceResult,
    ): ConnectedDrainOutcome {
        // Set when any replacement has to be tried again later.
        var blocked = false
        // Counts replacements that ended in "NeedsAttention" during this pass.
        var processed = 0
        val now = System.currentTimeMillis()
        // The DAO decides which replacements are ready at this time.
        for (item in dao.connectedMappingReplacementsReady(accountNo, now)) {
            val attemptCount = item.attemptCount + 1
            // Claims the row as "InFlight" with its new attempt count before sending. An
            // interrupted pass then leaves a visible claim behind.
            dao.updateConnectedMappingReplacementOutbox(
                item.operationId,
                "InFlight",
                attemptCount,
                now,
                null,
            )
            // Runs the same version, account, hash and metadata checks as the receipt outbox. Any
            // failure becomes null.
            val request = runCatching {
                decodeValidatedConnectedMappingReplacementOutbox(item, accountNo)
            }.getOrNull()
            if (request == null) {
                // An invalid payload is parked as "NeedsAttention" with a next attempt of
                // Long.MAX_VALUE, so it is not picked up again by time.
                dao.updateConnectedMappingReplacementOutbox(
                    item.operationId,
                    "NeedsAttention",
                    attemptCount,
                    Long.MAX_VALUE,
                    "Stored mapping replacement payload is invalid",
                )
                processed++
                continue
            }
            val result = sendOrNull { QuickReceiveOutboxSendMappingReplacement(sender, request)() }
            when (result?.outcome) {
                // A success counts only when the returned mapping is for the requested vendor
                // product and the requested product.
                ConnectedMappingReplaceOutcome.Success -> {
                    val mapping = result?.mapping
                    if (mapping != null &&
                        mapping.vendorProductId == request.vendorProductId &&
                        mapping.productId == request.productId
                    ) {
                        val mappingEntity = ConnectedProductMappingEntity(
                            connectedMappingKey(
                                request.accountNo,
                                request.connectionId,
                                request.vendorProductId,
                            ),
                            request.accountNo,
                            request.connectionId.toString(),
                            request.vendorProductId.toString(),
                            mapping.vendorProductRevision,
                            mapping.productMappingId.toString(),
                            mapping.productId.toString(),
                            mapping.productCode,
                            mapping.productName,
                            true,
                            now,
                        )
                        // The DAO stores the new mapping and finishes the outbox row together.
                        dao.applyConnectedMappingReplacementSuccess(item.operationId, mappingEntity)
                    } else {
                        // A success reply without a matching mapping is retried with backoff and
                        // marks the pass as blocked.
                        dao.updateConnectedMappingReplacementOutbox(
                            item.operationId,
                            "RetryAt",
                            attemptCount,
                            now + retryDelay(attemptCount),
                            "Malformed success response",
                        )
                        blocked = true
                    }
                }

                // Needs authentication first. The row returns to "Pending" with backoff.
                ConnectedMappingReplaceOutcome.AuthRequired -> {
                    dao.updateConnectedMappingReplacementOutbox(
                        item.operationId,
                        "Pending",
                        attemptCount,
                        now + retryDelay(attemptCount),
                        result?.error ?: "Authentication required",
                    )
                    blocked = true
                }

                // A permanent rejection is parked like an invalid payload and counts as processed.
                ConnectedMappingReplaceOutcome.Permanent -> {
                    dao.updateConnectedMappingReplacementOutbox(
                        item.operationId,
                        "NeedsAttention",
                        attemptCount,
                        Long.MAX_VALUE,
                        result?.error
                            ?: "Back office rejected this mapping replacement",
                    )
                    processed++
                }

                else -> {
                    // Covers network failures, which yield a null result, and any other outcome.
                    dao.updateConnectedMappingReplacementOutbox(
                        item.operationId,
                        "RetryAt",
                        attemptCount,
                        now + retryDelay(attemptCount),
                        result?.error ?: "Network unavailable",
                    )
                    blocked = true
                }
            }
        }
        // The first value is true only when nothing was rescheduled. The second is the number of
        // replacements parked as "NeedsAttention".
        return ConnectedDrainOutcome(!blocked, processed)
    }



    /**
     * Stored state of a replacement, or null when the operation id is unknown.
     */
    internal suspend fun connectedMappingReplacementState(operationId: UUID): String? =
        dao.connectedMappingReplacementOutbox(operationId.toString())?.state

    /**
     * All journaled connected receipts of the account, in the order the DAO returns them.
     */
    suspend fun connectedReceipts(accountNo: String): List<ConnectedReceiptEntity> =
        dao.connectedReceipts(accountNo)

    /**
     * Saved work-in-progress JSON for one connected delivery, or null when none is stored.
     */
    suspend fun connectedReceiptDraft(
        accountNo: String,
        connectionId: UUID,
        deliveryId: UUID,
    ): String? = dao.connectedReceiptDraft(accountNo, connectionId.toString(), deliveryId.toString())?.payloadJson

    /**
     * Stores one draft per delivery, keyed by the same account, connection and delivery key as the
     * cached delivery.
     */
    suspend fun saveConnectedReceiptDraft(
        accountNo: String,
        connectionId: UUID,
        deliveryId: UUID,
        payloadJson: String,
    ) {
        dao.upsertConnectedReceiptDraft(
            ConnectedReceiptDraftEntity(
                connectedDeliveryKey(accountNo, connectionId, deliveryId),
                accountNo,
                connectionId.toString(),
                deliveryId.toString(),
                payloadJson,
                System.currentTimeMillis(),
            ),
        )
    }

    suspend fun clearConnectedReceiptDraft(
        accountNo: String,
        connectionId: UUID,
        deliveryId: UUID,
    ) {
        dao.deleteConnectedReceiptDraft(accountNo, connectionId.toString(), deliveryId.toString())
    }

    /**
     * State of a connected outbox entry, or null when the operation id is unknown.
     */
    internal suspend fun connectedOutboxState(operationId: UUID): String? =
        dao.connectedOutbox(operationId.toString())?.state

    // No outbox entry means no attempt is scheduled.
    internal suspend fun connectedOutboxNextAttempt(operationId: UUID): Long =
        dao.connectedOutbox(operationId.toString())?.nextAttemptAtMillis ?: Long.MAX_VALUE

    /**
     * Count of rows the DAO treats as legacy pending entries.
     */
    internal suspend fun legacyPendingCount(): Int = dao.legacyPendingCount()

    /**
     * Reads the schema version from the open database. Accessing readableDatabase opens it,
     * running any pending migrations first.
     */
    internal fun schemaVersion(): Int = db.openHelper.readableDatabase.version

    /**
     * Stored payload form of a plain quick receive.
     */
    private fun QuickReceiveSubmitRequest.toJson(): JSONObject = encodeOutboxPayload(this)

    /**
     * Inverse of toJson. It throws when required fields such as the ids, the date or the lines are
     * missing or invalid.
     */
    private fun JSONObject.toSubmitRequest(): QuickReceiveSubmitRequest = decodeOutboxPayload(this)
}

// Online reconciliation path: journaling a connected receipt, then reconciling the outbox
// entry and draining it through a caller-supplied sender.
/**
 * Drains the outbox of connected receipts: reads the entries that are ready, sends each
 * stored receipt, and records the outcome as a success, a permanent failure, a pending
 * state or a retry.
 */
private const val ConnectedReceiptPayloadVersion = 1

/**
 * Payload version written into each replacement outbox row.
 * decodeValidatedConnectedMappingReplacementOutbox rejects rows with any other value.
 */
private const val ConnectedMappingReplacementPayloadVersion = 1

private const val ActiveDraftId = "active"

private const val DraftSliceBytes = 512 * 1024

/**
 * Version 2 adds the table of receives the back office rejected, keyed by goods-receiving id.
 */
val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `receive_rejected`
            (`goodsReceivingId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL,
             `supplierName` TEXT NOT NULL, `errorCode` TEXT, `error` TEXT NOT NULL,
             `rejectedAtMillis` INTEGER NOT NULL,
             PRIMARY KEY(`goodsReceivingId`))
            """.trimIndent()
        )
    }
}

/**
 * Version 3 creates all connected-delivery tables: cache, lines, mappings, receipts, drafts,
 * pending stock and outbox. IF NOT EXISTS leaves a table that already exists untouched.
 */
val MIGRATION_2_3: Migration = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `connected_deliveries`
            (`deliveryKey` TEXT NOT NULL, `accountNo` TEXT NOT NULL,
             `connectionId` TEXT NOT NULL, `deliveryId` TEXT NOT NULL,
             `deliveryRevision` INTEGER NOT NULL, `deliveryRevisionId` TEXT NOT NULL,
             `status` TEXT NOT NULL, `displayName` TEXT NOT NULL,
             `updatedAt` TEXT NOT NULL, PRIMARY KEY(`deliveryKey`))
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `connected_delivery_lines`
            (`lineKey` TEXT NOT NULL, `deliveryKey` TEXT NOT NULL,
             `deliveryLineId` TEXT NOT NULL, `vendorProductId` TEXT NOT NULL,
             `vendorProductRevision` INTEGER NOT NULL, `sku` TEXT NOT NULL,
             `barcode` TEXT, `name` TEXT NOT NULL, `unitName` TEXT NOT NULL,
             `sellingPrice` TEXT, `declaredQuantity` TEXT NOT NULL,
             `batchNo` TEXT, `expiryDate` TEXT,
             PRIMARY KEY(`lineKey`))
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `connected_product_mappings`
            (`mappingKey` TEXT NOT NULL, `accountNo` TEXT NOT NULL,
             `connectionId` TEXT NOT NULL, `vendorProductId` TEXT NOT NULL,
             `vendorProductRevision` INTEGER NOT NULL, `productMappingId` TEXT NOT NULL,
             `productId` TEXT NOT NULL, `productCode` TEXT NOT NULL,
             `productName` TEXT NOT NULL, `isActive` INTEGER NOT NULL,
             `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`mappingKey`))
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `connected_receipts`
            (`operationId` TEXT NOT NULL, `accountNo` TEXT NOT NULL,
             `connectionId` TEXT NOT NULL, `deliveryId` TEXT NOT NULL,
             `payloadHash` TEXT NOT NULL, `payloadJson` TEXT NOT NULL,
             `state` TEXT NOT NULL, `receiptId` TEXT, `goodsReceivingId` TEXT,
             `goodsReceivingNo` TEXT, `error` TEXT, `confirmedAtMillis` INTEGER NOT NULL,
             `syncedAtMillis` INTEGER, PRIMARY KEY(`operationId`))
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `connected_receipt_drafts`
            (`deliveryKey` TEXT NOT NULL, `accountNo` TEXT NOT NULL,
             `payloadJson` TEXT NOT NULL, `updatedAtMillis` INTEGER NOT NULL,
             PRIMARY KEY(`deliveryKey`))
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `connected_pending_stock`
            (`causationKey` TEXT NOT NULL, `accountNo` TEXT NOT NULL,
             `operationId` TEXT NOT NULL, `deliveryLineId` TEXT NOT NULL,
             `productId` TEXT, `acceptedQuantity` TEXT NOT NULL,
             `stockMovementId` TEXT, `state` TEXT NOT NULL,
             PRIMARY KEY(`causationKey`))
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS `connected_receive_outbox`
            (`operationId` TEXT NOT NULL, `accountNo` TEXT NOT NULL,
             `aggregateKey` TEXT NOT NULL, `payloadVersion` INTEGER NOT NULL,
             `payloadHash` TEXT NOT NULL, `payloadJson` TEXT NOT NULL,
             `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL,
             `nextAttemptAtMillis` INTEGER NOT NULL, `error` TEXT,
             `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`operationId`))
        """.trimIndent())
    }
}

/**
 * The unique index lets the database hold at most one receipt per account, connection and
 * delivery.
 */
val MIGRATION_3_4: Migration = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_connected_receipts_accountNo_connectionId_deliveryId` " +
                "ON `connected_receipts` (`accountNo`, `connectionId`, `deliveryId`)",
        )
        // Replacement outbox rows have the same columns as the receipt outbox.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `connected_mapping_replacement_outbox`
            (`operationId` TEXT NOT NULL, `accountNo` TEXT NOT NULL,
             `aggregateKey` TEXT NOT NULL, `payloadVersion` INTEGER NOT NULL,
             `payloadHash` TEXT NOT NULL, `payloadJson` TEXT NOT NULL,
             `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL,
             `nextAttemptAtMillis` INTEGER NOT NULL, `error` TEXT,
             `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`operationId`))
            """.trimIndent(),
        )
    }
}

val MIGRATION_4_5: Migration = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite cannot add the new NOT NULL columns with computed values in place. The lines
        // table is therefore rebuilt under a temporary name and copied over.
        db.execSQL(
            """
            CREATE TABLE `connected_delivery_lines_v5`
            (`lineKey` TEXT NOT NULL, `deliveryKey` TEXT NOT NULL,
             `accountNo` TEXT NOT NULL, `connectionId` TEXT NOT NULL,
             `deliveryId` TEXT NOT NULL, `deliveryLineId` TEXT NOT NULL,
             `vendorProductId` TEXT NOT NULL, `vendorProductRevision` INTEGER NOT NULL,
             `sku` TEXT NOT NULL, `barcode` TEXT, `name` TEXT NOT NULL,
             `unitName` TEXT NOT NULL, `sellingPrice` TEXT,
             `declaredQuantity` TEXT NOT NULL, `batchNo` TEXT, `expiryDate` TEXT,
             PRIMARY KEY(`lineKey`))
            """.trimIndent(),
        )
        // Each line key becomes account|connection|delivery|line, built from its parent delivery.
        // The inner join drops lines whose delivery row is missing.
        db.execSQL(
            """
            INSERT INTO `connected_delivery_lines_v5`
            SELECT d.`accountNo` || '|' || d.`connectionId` || '|' || d.`deliveryId` || '|' || l.`deliveryLineId`,
                   d.`accountNo` || '|' || d.`connectionId` || '|' || d.`deliveryId`,
                   d.`accountNo`, d.`connectionId`, d.`deliveryId`, l.`deliveryLineId`,
                   l.`vendorProductId`, l.`vendorProductRevision`, l.`sku`, l.`barcode`,
                   l.`name`, l.`unitName`, l.`sellingPrice`, l.`declaredQuantity`,
                   l.`batchNo`, l.`expiryDate`
            FROM `connected_delivery_lines` l
            INNER JOIN `connected_deliveries` d ON d.`deliveryKey` = l.`deliveryKey`
            """.trimIndent(),
        )
        // The old table is dropped only after its rows are copied. The new table then takes over
        // the original name.
        db.execSQL("DROP TABLE `connected_delivery_lines`")
        db.execSQL("ALTER TABLE `connected_delivery_lines_v5` RENAME TO `connected_delivery_lines`")
        db.execSQL(
            "CREATE UNIQUE INDEX `index_connected_delivery_lines_accountNo_connectionId_deliveryId_deliveryLineId` " +
                "ON `connected_delivery_lines` (`accountNo`, `connectionId`, `deliveryId`, `deliveryLineId`)",
        )

        db.execSQL(
            """
            CREATE TABLE `connected_receipt_drafts_v5`
            (`deliveryKey` TEXT NOT NULL, `accountNo` TEXT NOT NULL,
             `connectionId` TEXT NOT NULL, `deliveryId` TEXT NOT NULL,
             `payloadJson` TEXT NOT NULL, `updatedAtMillis` INTEGER NOT NULL,
             PRIMARY KEY(`deliveryKey`))
            """.trimIndent(),
        )
        // Drafts are kept only when their delivery exists under the same account. Their key takes
        // the new composite form.
        db.execSQL(
            """
            INSERT INTO `connected_receipt_drafts_v5`
            SELECT d.`accountNo` || '|' || d.`connectionId` || '|' || d.`deliveryId`,
                   d.`accountNo`, d.`connectionId`, d.`deliveryId`, r.`payloadJson`, r.`updatedAtMillis`
            FROM `connected_receipt_drafts` r
            INNER JOIN `connected_deliveries` d
                ON d.`deliveryKey` = r.`deliveryKey`
               AND d.`accountNo` = r.`accountNo`
            """.trimIndent(),
        )
        db.execSQL("DROP TABLE `connected_receipt_drafts`")
        db.execSQL("ALTER TABLE `connected_receipt_drafts_v5` RENAME TO `connected_receipt_drafts`")
        db.execSQL(
            "CREATE UNIQUE INDEX `index_connected_receipt_drafts_accountNo_connectionId_deliveryId` " +
                "ON `connected_receipt_drafts` (`accountNo`, `connectionId`, `deliveryId`)",
        )

        // Delivery keys are rewritten last, because both copies above join on the old delivery
        // keys.
        db.execSQL(
            "UPDATE `connected_deliveries` SET `deliveryKey` = " +
                "`accountNo` || '|' || `connectionId` || '|' || `deliveryId`",
        )
        // Makes account, connection and delivery unique among cached deliveries.
        db.execSQL(
            "CREATE UNIQUE INDEX `index_connected_deliveries_accountNo_connectionId_deliveryId` " +
                "ON `connected_deliveries` (`accountNo`, `connectionId`, `deliveryId`)",
        )
    }
}

val MIGRATION_5_6: Migration = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Per-line product suggestions and barcode-unregistered flag, plus a
        // typed error code on connected receipts.
        db.execSQL(
            "ALTER TABLE `connected_delivery_lines` ADD COLUMN " +
                "`suggestionsJson` TEXT NOT NULL DEFAULT '[]'",
        )
        // Existing lines get an empty suggestion list "[]" from the previous statement and a false
        // flag (0) here.
        db.execSQL(
            "ALTER TABLE `connected_delivery_lines` ADD COLUMN " +
                "`vendorBarcodeUnregistered` INTEGER NOT NULL DEFAULT 0",
        )
        db.execSQL("ALTER TABLE `connected_receipts` ADD COLUMN `errorCode` TEXT")
    }
}

val MIGRATION_6_7: Migration = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Nullable, so existing receipts simply have no collision barcode.
        db.execSQL("ALTER TABLE `connected_receipts` ADD COLUMN `collisionBarcode` TEXT")
    }
}

val MIGRATION_7_8: Migration = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Version 8 adds the parcel status outbox used by enqueueParcelReceive and the parcel
        // drain.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `parcel_status_outbox`
            (`operationId` TEXT NOT NULL, `inboundShipmentId` TEXT NOT NULL,
             `payloadJson` TEXT NOT NULL, `state` TEXT NOT NULL,
             `attemptCount` INTEGER NOT NULL, `nextAttemptAtMillis` INTEGER NOT NULL,
             `error` TEXT, `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`operationId`))
            """.trimIndent(),
        )
    }
}

/**
 * The hash in connectedPayloadHash is taken over the text this produces, so the same request must
 * always encode to the same text for a replay to match. Null values drop their key, and decimals
 * use toPlainString, so 1E+3 is written as "1000".
 */
fun encodeConnectedReceiptPayload(request: ConnectedReceiptSubmitRequest): JSONObject =
    JSONObject()
        .put("operationId", request.operationId.toString())
        .put("accountNo", request.accountNo)
        .put("connectionId", request.connectionId.toString())
        .put("deliveryId", request.deliveryId.toString())
        .put("deliveryRevision", request.deliveryRevision)
        .put("deliveryRevisionId", request.deliveryRevisionId.toString())
        .put("receiverName", request.receiverName)
        .put("receiverEmployeeId", request.receiverEmployeeId?.toString())
        .put("receiptNote", request.receiptNote)
        .put("lines", JSONArray(request.lines.map { line ->
            JSONObject()
                .put("deliveryLineId", line.deliveryLineId.toString())
                .put("vendorProductId", line.vendorProductId.toString())
                .put("productId", line.productId?.toString())
                .put("productMappingId", line.productMappingId?.toString())
                .put("declaredQuantity", line.declaredQuantity.toPlainString())
                .put("acceptedQuantity", line.acceptedQuantity.toPlainString())
                .put("note", line.note)
                .put("registerVendorBarcode", line.registerVendorBarcode)
                .put("createProduct", line.createProduct?.let { draft ->
                    JSONObject()
                        .put("name", draft.name)
                        .put("code", draft.code)
                        .put("barcode", draft.barcode)
                        .put("categoryId", draft.categoryId?.toString())
                        .put("sellingPrice", draft.sellingPrice?.toPlainString())
                        .put("taxId", draft.taxId?.toString())
                })
        }))
        .put("attachments", JSONArray(request.attachments.map { evidence ->
            JSONObject()
                .put("evidenceId", evidence.evidenceId.toString())
                .put("storeId", evidence.storeId)
                .put("contentType", evidence.contentType)
                .put("note", evidence.note)
                .put("fileName", evidence.fileName)
                .put("contentBase64", evidence.contentBase64)
                .put("contentSha256", evidence.contentSha256)
        }))

/**
 * Absent optional keys read back as null. An absent registerVendorBarcode defaults to true. An
 * unparsable receiver employee id becomes null, while any other bad UUID throws.
 */
fun decodeConnectedReceiptPayload(json: JSONObject): ConnectedReceiptSubmitRequest =
    ConnectedReceiptSubmitRequest(
        operationId = UUID.fromString(json.getString("operationId")),
        accountNo = json.getString("accountNo"),
        connectionId = UUID.fromString(json.getString("connectionId")),
        deliveryId = UUID.fromString(json.getString("deliveryId")),
        deliveryRevision = json.getLong("deliveryRevision"),
        deliveryRevisionId = UUID.fromString(json.getString("deliveryRevisionId")),
        receiverName = json.getString("receiverName"),
        lines = json.getJSONArray("lines").mapObjects { item ->
            ConnectedReceiptLineSubmitDto(
                deliveryLineId = UUID.fromString(item.getString("deliveryLineId")),
                vendorProductId = UUID.fromString(item.getString("vendorProductId")),
                productId = item.optStringOrNull("productId")?.let(UUID::fromString),
                productMappingId = item.optStringOrNull("productMappingId")?.let(UUID::fromString),
                declaredQuantity = BigDecimal(item.getString("declaredQuantity")),
                acceptedQuantity = BigDecimal(item.getString("acceptedQuantity")),
                note = item.optStringOrNull("note"),
                registerVendorBarcode = item.optBoolean("registerVendorBarcode", true),
                createProduct = item.optJSONObject("createProduct")?.let { draftJson ->
                    ConnectedProductDraftDto(
                        name = draftJson.getString("name"),
                        code = draftJson.getString("code"),
                        barcode = draftJson.optStringOrNull("barcode"),
                        categoryId = draftJson.optStringOrNull("categoryId")?.let(UUID::fromString),
                        sellingPrice = draftJson.optStringOrNull("sellingPrice")?.let(::BigDecimal),
                        taxId = draftJson.optStringOrNull("taxId")?.let(UUID::fromString),
                    )
                },
            )
        },
        attachments = json.getJSONArray("attachments").mapObjects { item ->
            ConnectedReceiptEvidenceDto(
                evidenceId = UUID.fromString(item.getString("evidenceId")),
                storeId = item.getString("storeId"),
                contentType = item.optStringOrNull("contentType"),
                note = item.optStringOrNull("note"),
                fileName = item.optStringOrNull("fileName"),
                contentBase64 = item.optStringOrNull("contentBase64"),
                contentSha256 = item.optStringOrNull("contentSha256"),
            )
        },
        receiptNote = json.optStringOrNull("receiptNote"),
        receiverEmployeeId = json.optStringOrNull("receiverEmployeeId")
            ?.let { runCatching { UUID.fromString(it) }.getOrNull() },
    )

/** Resolved-product suggestions round-trip through the row as a JSON array. */
fun encodeSuggestions(items: List<ConnectedSuggestedProductDto>): String = JSONArray(
    items.map { item ->
        JSONObject()
            .put("productId", item.productId.toString())
            .put("code", item.code)
            .put("sku", item.sku)
            .put("name", item.name)
            .put("sellingPrice", item.sellingPrice?.toPlainString())
            .put("isConsignment", item.isConsignment)
            .put("matchedOn", item.matchedOn)
    },
).toString()

/**
 * Any parse failure, including a single bad entry, yields an empty list rather than an error.
 */
fun decodeSuggestions(json: String): List<ConnectedSuggestedProductDto> = runCatching {
    JSONArray(json).let { array ->
        array.mapObjects { item ->
            ConnectedSuggestedProductDto(
                productId = UUID.fromString(item.getString("productId")),
                code = item.getString("code"),
                sku = item.optStringOrNull("sku"),
                name = item.getString("name"),
                sellingPrice = item.optStringOrNull("sellingPrice")?.let(::BigDecimal),
                isConsignment = item.optBoolean("isConsignment", false),
                matchedOn = item.getString("matchedOn"),
            )
        }
    }
}.getOrDefault(emptyList())

/**
 * SHA-256 of the UTF-8 bytes as uppercase hex. The 32 bytes give 64 characters, with a byte of -1
 * written as "FF".
 */
fun connectedPayloadHash(payload: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
    return bytes.joinToString(separator = "") { byte -> "%02X".format(byte) }
}

/**
 * Rebuilds a receipt request from its outbox row and throws IllegalArgumentException or a JSON
 * error unless the row is intact. The drain turns such a failure into a permanent failure.
 */
fun decodeValidatedConnectedOutbox(
    row: ConnectedReceiveOutboxEntity,
    currentAccountNo: String,
): ConnectedReceiptSubmitRequest {
    require(row.payloadVersion == ConnectedReceiptPayloadVersion) {
        "Unsupported connected receipt payload version."
    }
    require(row.accountNo == currentAccountNo) {
        "Connected receipt outbox account does not match the provisioned account."
    }
    // The hash is checked before parsing, so altered stored text is refused even when it would
    // still decode.
    require(connectedPayloadHash(row.payloadJson) == row.payloadHash) {
        "Connected receipt outbox payload hash does not match its stored bytes."
    }
    // After decoding, the operation id, account and aggregate key stored in the row must agree
    // with the payload itself.
    val payload = decodeConnectedReceiptPayload(JSONObject(row.payloadJson))
    require(row.operationId == payload.operationId.toString()) {
        "Connected receipt operation metadata does not match its payload."
    }
    require(row.accountNo == payload.accountNo) {
        "Connected receipt account metadata does not match its payload."
    }
    require(
        row.aggregateKey == connectedAggregateKey(
            payload.accountNo,
            payload.connectionId,
            payload.deliveryId,
        ),
    ) { "Connected receipt aggregate metadata does not match its payload." }
    return payload
}

/**
 * Every field is required. decodeConnectedMappingReplacementPayload reads each one back with
 * getString.
 */
fun encodeConnectedMappingReplacementPayload(
    request: ConnectedMappingReplaceRequest,
): JSONObject = JSONObject()
    .put("operationId", request.operationId.toString())
    .put("accountNo", request.accountNo)
    .put("connectionId", request.connectionId.toString())
    .put("vendorProductId", request.vendorProductId.toString())
    .put("productId", request.productId.toString())
    .put("reason", request.reason)

/**
 * Throws if any of the six keys is missing or any id is not a UUID.
 */
fun decodeConnectedMappingReplacementPayload(
    json: JSONObject,
): ConnectedMappingReplaceRequest = ConnectedMappingReplaceRequest(
    operationId = UUID.fromString(json.getString("operationId")),
    accountNo = json.getString("accountNo"),
    connectionId = UUID.fromString(json.getString("connectionId")),
    vendorProductId = UUID.fromString(json.getString("vendorProductId")),
    productId = UUID.fromString(json.getString("productId")),
    reason = json.getString("reason"),
)

/**
 * Same checks as the receipt outbox. Here the aggregate key is the mapping key, and the account
 * and hash failures share one message.
 */
fun decodeValidatedConnectedMappingReplacementOutbox(
    row: ConnectedMappingReplacementOutboxEntity,
    currentAccountNo: String,
): ConnectedMappingReplaceRequest {
    require(row.payloadVersion == ConnectedMappingReplacementPayloadVersion) {
        "Unsupported connected mapping replacement payload version."
    }
    require(row.accountNo == currentAccountNo &&
        connectedPayloadHash(row.payloadJson) == row.payloadHash) {
        "Connected mapping replacement metadata is invalid."
    }
    val payload = decodeConnectedMappingReplacementPayload(JSONObject(row.payloadJson))
    require(
        row.operationId == payload.operationId.toString() &&
            row.accountNo == payload.accountNo &&
            row.aggregateKey == connectedMappingKey(
                payload.accountNo,
                payload.connectionId,
                payload.vendorProductId,
            ),
    ) { "Connected mapping replacement metadata does not match its payload." }
    return payload
}

/**
 * For example, account "A1" gives "A1|" followed by the connection UUID, "|" and the delivery
 * UUID.
 */
private fun connectedDeliveryKey(accountNo: String, connectionId: UUID, deliveryId: UUID): String =
    "$accountNo|$connectionId|$deliveryId"

/**
 * Same layout with the vendor product id last. It keys both remembered mappings and replacement
 * outbox rows.
 */
private fun connectedMappingKey(
    accountNo: String,
    connectionId: UUID,
    vendorProductId: UUID,
): String = "$accountNo|$connectionId|$vendorProductId"

/**
 * Same text as the delivery key, so a receipt's aggregate matches the cache key of its delivery.
 */
private fun connectedAggregateKey(
    accountNo: String,
    connectionId: UUID,
    deliveryId: UUID,
): String = "$accountNo|$connectionId|$deliveryId"

/**
 * Backoff in milliseconds, doubling per attempt. Attempt 1 gives 2,000 ms and attempt 4 gives
 * 16,000 ms. Attempts of 10 or more stay at 1,024,000 ms, and negative attempts give 1,000 ms.
 */
private fun retryDelay(attempt: Int): Long = 1_000L shl attempt.coerceIn(0, 10)

/**
 * Unlike the other encoders, a missing note or employee id is written as an explicit JSON null, so
 * the key stays present. Photo paths are stored as given.
 */
fun encodeParcelReceivePayload(
    receive: InboundShipmentReceive,
    photoPaths: List<String> = emptyList(),
): JSONObject = JSONObject()
    .put("inboundShipmentId", receive.inboundShipmentId.toString())
    .put("condition", receive.condition.wire)
    .put("note", receive.note ?: JSONObject.NULL)
    .put("employeeId", receive.employeeId?.toString() ?: JSONObject.NULL)
    .put("at", receive.at.toString())
    .put("photoPaths", JSONArray(photoPaths))

/**
 * optString returns "" for a missing key and "null" for an explicit JSON null, so both count as
 * absent. A missing condition defaults to Good, and an unparsable employee id becomes null.
 */
fun decodeParcelReceivePayload(json: JSONObject): InboundShipmentReceive = InboundShipmentReceive(
    inboundShipmentId = UUID.fromString(json.getString("inboundShipmentId")),
    condition = json.optString("condition")
        .takeUnless { it.isBlank() || it == "null" }
        ?.let { ParcelConditionDto.from(it) }
        ?: ParcelConditionDto.Good,
    note = json.optString("note").takeUnless { it.isBlank() || it == "null" },
    employeeId = json.optString("employeeId")
        .takeUnless { it.isBlank() || it == "null" }
        ?.let { runCatching { UUID.fromString(it) }.getOrNull() },
    at = OffsetDateTime.parse(json.getString("at")),
)

/**
 * Missing arrays give an empty list, and blank entries are skipped.
 */
fun decodeParcelPhotoPaths(json: JSONObject): List<String> {
    val array = json.optJSONArray("photoPaths") ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        array.optString(index).takeUnless { it.isBlank() }
    }
}

/**
 * Encodes a quick receive for the outbox. An empty or null charge list is left out, and
 * decodeOutboxPayload reads both back as null.
 */
fun encodeOutboxPayload(request: QuickReceiveSubmitRequest): JSONObject = JSONObject()
    .put("goodsReceivingId", request.goodsReceivingId.toString())
    .put("purchaseOrderId", request.purchaseOrderId?.toString())
    .put("purchaseOrderNo", request.purchaseOrderNo)
    .put("supplierName", request.supplierName)
    .put("deliveryOrderNo", request.deliveryOrderNo)
    .put("invoiceNo", request.invoiceNo)
    .put("documentStoreId", request.documentStoreId)
    .put("storeId", request.storeId.toString())
    .put("date", request.date.toString())
    .put("note", request.note)
    .put("supplierId", request.supplierId?.toString())
    .put("ownershipMode", request.ownershipMode.name)
    .put("visitKind", request.visitKind.name)
    .put("receivedAt", request.receivedAt?.toString())
    .put("receivedByEmployeeId", request.receivedByEmployeeId?.toString())
    .put("paidAtDelivery", request.paidAtDelivery)
    .put("paidAmount", request.paidAmount?.toPlainString())
    .put(
        "documentCharges",
        request.documentCharges?.takeIf { it.isNotEmpty() }?.let { encodeDocumentCharges(it) },
    )
    .put("lines", JSONArray().apply {
        // All quantities and prices are written with toPlainString, so they parse back exactly
        // with BigDecimal.
        request.lines.forEach { line ->
            put(
                JSONObject()
                    .put("productId", line.productId.toString())
                    .put("barcode", line.barcode)
                    .put("productCode", line.productCode)
                    .put("productName", line.productName)
                    .put("rawProductText", line.rawProductText)
                    .put("unit", line.unit)
                    .put("isNew", line.isNew)
                    .put("quantityOrdered", line.quantityOrdered.toPlainString())
                    .put("quantityReceived", line.quantityReceived.toPlainString())
                    .put("quantityReturned", line.quantityReturned.toPlainString())
                    .put("unitCost", line.unitCost.toPlainString())
                    .put("sellingPrice", line.sellingPrice?.toPlainString())
                    .put("wasteQuantity", line.wasteQuantity.toPlainString())
                    .put("ownUseQuantity", line.ownUseQuantity.toPlainString())
                    .put("closingCountQuantity", line.closingCountQuantity.toPlainString()),
            )
        }
    })
    .put("attachments", JSONArray().apply {
        // Attachment bytes are base64 encoded with NO_WRAP, giving one line without line breaks.
        // Empty content decodes back to an empty array.
        request.attachments.forEach { attachment ->
            put(
                JSONObject()
                    .put("storeId", attachment.storeId)
                    .put("fileName", attachment.fileName)
                    .put("type", attachment.type)
                    .put("note", attachment.note)
                    .put("extension", attachment.extension)
                    .put("contentBase64", android.util.Base64.encodeToString(attachment.content, android.util.Base64.NO_WRAP)),
            )
        }
    })

/**
 * Only the goods-receiving id, supplier name, store id, date, lines, each line's product id and
 * received quantity, and the attachments array are required. Missing quantities read as 0, a
 * missing unit as "each", and unknown ownership or visit names fall back to Purchased and
 * Delivery.
 */
fun decodeOutboxPayload(json: JSONObject): QuickReceiveSubmitRequest = QuickReceiveSubmitRequest(
    goodsReceivingId = UUID.fromString(json.getString("goodsReceivingId")),
    purchaseOrderId = json.optStringOrNull("purchaseOrderId")?.let(UUID::fromString),
    purchaseOrderNo = json.optStringOrNull("purchaseOrderNo"),
    supplierName = json.getString("supplierName"),
    deliveryOrderNo = json.optStringOrNull("deliveryOrderNo"),
    invoiceNo = json.optStringOrNull("invoiceNo"),
    documentStoreId = json.optStringOrNull("documentStoreId"),
    storeId = UUID.fromString(json.getString("storeId")),
    date = LocalDate.parse(json.getString("date")),
    note = json.optStringOrNull("note"),
    lines = json.getJSONArray("lines").mapObjects { line ->
        QuickReceiveLine(
            productId = UUID.fromString(line.getString("productId")),
            barcode = line.optString("barcode"),
            productCode = line.optString("productCode"),
            productName = line.optString("productName"),
            rawProductText = line.optStringOrNull("rawProductText"),
            unit = line.optString("unit", "each"),
            isNew = line.optBoolean("isNew", false),
            quantityOrdered = BigDecimal(line.optString("quantityOrdered", "0")),
            quantityReceived = BigDecimal(line.getString("quantityReceived")),
            quantityReturned = BigDecimal(line.optString("quantityReturned", "0")),
            unitCost = BigDecimal(line.optString("unitCost", "0")),
            sellingPrice = line.optStringOrNull("sellingPrice")?.let(::BigDecimal),
            wasteQuantity = BigDecimal(line.optString("wasteQuantity", "0")),
            ownUseQuantity = BigDecimal(line.optString("ownUseQuantity", "0")),
            closingCountQuantity = BigDecimal(line.optString("closingCountQuantity", "0")),
        )
    },
    attachments = json.getJSONArray("attachments").mapObjects { attachment ->
        QuickReceiveAttachment(
            storeId = attachment.optStringOrNull("storeId"),
            fileName = attachment.optString("fileName", "DN/Invoice photo"),
            type = attachment.optString("type", "DeliveryNote"),
            note = attachment.optStringOrNull("note"),
            extension = attachment.optStringOrNull("extension"),
            content = attachment.optString("contentBase64")
                .takeUnless { it.isBlank() }
                ?.let { android.util.Base64.decode(it, android.util.Base64.NO_WRAP) }
                ?: ByteArray(0),
        )
    },
    supplierId = json.optStringOrNull("supplierId")?.let(UUID::fromString),
    ownershipMode = json.optStringOrNull("ownershipMode")
        ?.let { runCatching { OwnershipMode.valueOf(it) }.getOrNull() }
        ?: OwnershipMode.Purchased,
    visitKind = json.optStringOrNull("visitKind")
        ?.let { runCatching { ConsignmentVisitKind.valueOf(it) }.getOrNull() }
        ?: ConsignmentVisitKind.Delivery,
    receivedAt = json.optStringOrNull("receivedAt")
        ?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() },
    receivedByEmployeeId = json.optStringOrNull("receivedByEmployeeId")
        ?.let { runCatching { UUID.fromString(it) }.getOrNull() },
    paidAtDelivery = json.optStringOrNull("paidAtDelivery"),
    paidAmount = json.optStringOrNull("paidAmount")?.toBigDecimalOrNull(),
    documentCharges = json.optJSONArray("documentCharges")
        ?.let { decodeDocumentCharges(it) }
        ?.takeIf { it.isNotEmpty() },
)

/**
 * The charge kind is stored by its enum name, and decimals use toPlainString.
 */
private fun encodeDocumentCharges(charges: List<QuickReceiveDocumentCharge>): JSONArray =
    JSONArray().apply {
        charges.forEach { charge ->
            put(
                JSONObject()
                    .put("description", charge.description)
                    .put("kind", charge.kind.name)
                    .put("rate", charge.rate?.toPlainString())
                    .put("taxableAmount", charge.taxableAmount?.toPlainString())
                    .put("amount", charge.amount.toPlainString()),
            )
        }
    }

/** Entries that are not objects or lack a parsable amount are skipped. */
private fun decodeDocumentCharges(array: JSONArray): List<QuickReceiveDocumentCharge> =
    (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        // For example, an amount of "12.50" is kept, while "abc" or a missing amount drops the
        // whole charge.
        val amount = item.optStringOrNull("amount")?.toBigDecimalOrNull() ?: return@mapNotNull null
        QuickReceiveDocumentCharge(
            description = item.optString("description"),
            kind = QuickReceiveChargeKind.from(item.optStringOrNull("kind")),
            rate = item.optStringOrNull("rate")?.toBigDecimalOrNull(),
            taxableAmount = item.optStringOrNull("taxableAmount")?.toBigDecimalOrNull(),
            amount = amount,
        )
    }

/**
 * True JSON nulls, missing keys and blank strings all read as null. For example, {"note":"  "}
 * yields null.
 */
private fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name).ifBlank { null }

/**
 * getJSONObject throws on an element that is not an object, so one bad element fails the whole
 * decode.
 */
private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
    List(length()) { index -> transform(getJSONObject(index)) }

/** Runs [block], returning null on any failure except cancellation. */
private suspend fun <T> sendOrNull(block: suspend () -> T): T? = try {
    // Runs the send and hands back its result unchanged.
    block()
} catch (e: CancellationException) {
    // Cancellation is rethrown, so a cancelled drain stops instead of recording a failure.
    throw e
} catch (e: Exception) {
    // Every other exception becomes null. The callers treat null as a network failure and schedule
    // a retry.
    null
}
