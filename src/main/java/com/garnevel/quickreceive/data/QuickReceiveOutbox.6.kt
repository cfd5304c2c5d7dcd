package com.garnevel.quickreceive.data

import com.garnevel.core.stockops.ConnectedMappingDto
import com.garnevel.core.stockops.ConnectedMappingReplaceRequest
import com.garnevel.core.stockops.ConnectedMappingReplaceResult
import com.garnevel.core.stockops.InboundShipmentReceive
import java.util.UUID
import kotlin.random.Random

class QuickReceiveOutbox(
    private val dao: QuickReceiveDao,
) {
    /**
     * These are counts for a single drain run: rows synced, rows moved to NeedsAttention, and rows
     * scheduled for retry.
     */
    data class ConnectedMappingReplacementDrainSummary(
        val synced: Int,
        val needsAttention: Int,
        val retryScheduled: Int,
    )

    suspend fun connectedPendingStock(accountNo: String): List<ConnectedPendingStockEntity> =
        dao.connectedPendingStock(accountNo)

    suspend fun connectedMappingReplacementDead(accountNo: String): List<ConnectedMappingReplacementOutboxEntity> =
        dao.connectedMappingReplacementDead(accountNo)

    suspend fun connectedPendingStock(
        accountNo: String,
        connectionId: UUID,
        deliveryId: UUID,
    ): List<ConnectedPendingStockEntity> =
        dao.connectedPendingStockForDelivery(accountNo, connectionId.toString(), deliveryId.toString())

    suspend fun rememberConnectedMapping(
        accountNo: String,
        connectionId: UUID,
        mapping: ConnectedMappingDto,
    ) {
        dao.upsertConnectedMapping(
            ConnectedProductMappingEntity(
                key = connectedMappingKey(accountNo, connectionId, mapping.vendorProductId),
                accountNo = accountNo,
                connectionId = connectionId.toString(),
                vendorProductId = mapping.vendorProductId.toString(),
                vendorProductRevision = mapping.vendorProductRevision,
                productMappingId = mapping.productMappingId.toString(),
                productId = mapping.productId.toString(),
                productCode = mapping.productCode,
                productName = mapping.productName,
                isMapped = true,
                updatedAtEpochMillis = System.currentTimeMillis(),
            )
        )
    }

    private suspend fun journalConnectedMappingReplacement(
        requested: ConnectedMappingReplaceRequest,
    ): ConnectedMappingReplaceRequest {
        // Blank tenant or reason throws IllegalArgumentException before anything is journaled.
        require(requested.accountNo.isNotBlank() && requested.reason.isNotBlank()) {
            "Replacement tenant and reason are required."
        }

        val payloadText = encodeConnectedMappingReplacementPayload(requested).toString()
        val payloadHash = connectedPayloadHash(payloadText)
        // Replaying an operation id is allowed only with an identical payload hash. The stored
        // request is returned rather than the new one.
        val existing = dao.connectedMappingReplacementOutbox(requested.operationId.toString())
        if (existing != null) {
            require(existing.payloadHash == payloadHash) {
                "Operation id is already bound to a different mapping replacement payload."
            }
            return decodeValidatedConnectedMappingReplacementOutbox(existing, requested.accountNo)
        }

        val key = connectedMappingKey(requested.accountNo, requested.connectionId, requested.vendorProductId)
        // Only one replacement per mapping key may await reconciliation. An identical one is
        // reused, so the caller continues with that row's operation id.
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

        val now = System.currentTimeMillis()
        dao.insertConnectedMappingReplacementOutbox(
            ConnectedMappingReplacementOutboxEntity(
                operationId = requested.operationId.toString(),
                accountNo = requested.accountNo,
                mappingKey = key,
                schemaVersion = 1,
                payloadHash = payloadHash,
                payloadJson = payloadText,
                state = "OnlineReconcile",
                attemptCount = 0,
                error = null,
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now,
            )
        )
        return requested
    }

    suspend fun reconcileConnectedMappingReplacement(
        requested: ConnectedMappingReplaceRequest,
        api: StockOpsApi,
    ): String = reconcileConnectedMappingReplacementWith(requested) { api.replaceConnectedMapping(it) }

    internal suspend fun reconcileConnectedMappingReplacementWith(
        requested: ConnectedMappingReplaceRequest,
        sender: suspend (ConnectedMappingReplaceRequest) -> ConnectedMappingReplaceResult,
    ): String {
        // The returned request may carry an earlier operation id, so later lookups use it rather
        // than the id that was passed in.
        val created = journalConnectedMappingReplacement(requested)
        val queued = requireNotNull(dao.connectedMappingReplacementOutbox(created.operationId.toString()))
        // Synced and NeedsAttention are returned as they are, and nothing is sent.
        if (queued.state == "Synced" || queued.state == "NeedsAttention") return queued.state
        // Setting the lease to the current time makes it not later than the drain's clock, so the
        // drain below can claim this row straight away.
        dao.updateConnectedMappingReplacementOutbox(
            operationId = queued.operationId,
            state = "OnlineReconcile",
            attemptCount = queued.attemptCount,
            leaseUntilEpochMillis = System.currentTimeMillis(),
            error = queued.error,
        )
        // The drain handles every due row for the account, not only this one.
        drainConnectedMappingReplacementsWith(created.accountNo, sender)
        return requireNotNull(dao.connectedMappingReplacementOutbox(created.operationId.toString())).state
    }

    internal suspend fun drainConnectedMappingReplacementsWith(
        accountNo: String,
        sender: suspend (ConnectedMappingReplaceRequest) -> ConnectedMappingReplaceResult,
    ): ConnectedMappingReplacementDrainSummary {
        require(accountNo.isNotBlank()) { "Replacement tenant is required." }
        var synced = 0
        var attention = 0
        var retry = 0
        // This repeats until no row is due or a still-leased row is reached.
        while (true) {
            val now = System.currentTimeMillis()
            val entity = dao.nextConnectedMappingReplacementOutbox(accountNo, now)
                ?: return ConnectedMappingReplacementDrainSummary(synced, attention, retry)
            // A row whose lease is still in the future ends the drain without being sent. Its
            // stored values are written back unchanged.
            if (entity.leaseUntilEpochMillis > now) {
                dao.updateConnectedMappingReplacementOutbox(
                    operationId = entity.operationId,
                    state = entity.state,
                    attemptCount = entity.attemptCount,
                    leaseUntilEpochMillis = entity.leaseUntilEpochMillis,
                    error = entity.error,
                )
                return ConnectedMappingReplacementDrainSummary(synced, attention, retry)
            }

            // The row is marked InFlight with a new lease before sending. The same lease value is
            // passed to both resolve calls.
            val leasedUntil = now + ConnectedSyncLeaseMillis
            dao.updateConnectedMappingReplacementOutbox(
                operationId = entity.operationId,
                state = "InFlight",
                attemptCount = entity.attemptCount,
                leaseUntilEpochMillis = leasedUntil,
                error = entity.error,
            )
            val leased = entity.copy(state = "InFlight", leaseUntilEpochMillis = leasedUntil)
            val request = decodeValidatedConnectedMappingReplacementOutbox(leased, accountNo)

            try {
                val response = sender(request)
                // A receipt for another operation, or a state other than Applied or
                // AlreadyApplied, throws inside the try. It is then handled like a failed send.
                require(
                    response.operationId == request.operationId &&
                        response.reconciliationState in setOf("Applied", "AlreadyApplied")
                ) {
                    "Server returned a conflicting mapping replacement receipt."
                }
                dao.resolveConnectedMappingReplacementOutbox(
                    operationId = leased.operationId,
                    accountNo = accountNo,
                    mapping = ConnectedProductMappingEntity(
                        key = connectedMappingKey(accountNo, request.connectionId, request.vendorProductId),
                        accountNo = accountNo,
                        connectionId = request.connectionId.toString(),
                        vendorProductId = request.vendorProductId.toString(),
                        vendorProductRevision = response.vendorProductRevision,
                        productMappingId = response.productMappingId?.toString(),
                        productId = request.productId.toString(),
                        productCode = response.productCode,
                        productName = response.productName,
                        isMapped = true,
                        updatedAtEpochMillis = System.currentTimeMillis(),
                    ),
                    leaseUntilEpochMillis = leased.leaseUntilEpochMillis,
                )
                synced += 1
            } catch (throwable: Throwable) {
                val attempts = leased.attemptCount + 1
                // Ambiguous failures never go to NeedsAttention. Any other failure does when it is
                // not retryable or when this was the fifth attempt.
                val dead = !throwable.isOnlineReplacementAmbiguous() &&
                    (!throwable.isOnlineReplacementRetryable() || attempts >= 5)
                val jitter = Random.nextLong(ConnectedSyncBaseBackoffMillis)
                // The shift is capped at 8, so the exponential term is at most 256 times the base
                // before the max clamp applies. Jitter adds between 0 and one base interval. For
                // example, with 3 attempts the delay is base×8 plus jitter, unless that exceeds
                // the max.
                val backoff = minOf(
                    ConnectedSyncMaxBackoffMillis,
                    ConnectedSyncBaseBackoffMillis shl attempts.coerceAtMost(8)
                ) + jitter
                dao.resolveConnectedMappingReplacementOutboxFailure(
                    operationId = leased.operationId,
                    accountNo = accountNo,
                    state = if (dead) "NeedsAttention" else "Failed",
                    attemptCount = attempts,
                    nextAttemptAtEpochMillis = if (dead) 0 else System.currentTimeMillis() + backoff,
                    error = if (dead) "Mapping replacement needs attention. Review before retrying." else "Mapping replacement is awaiting retry.",
                    leaseUntilEpochMillis = leased.leaseUntilEpochMillis,
                )
                if (dead) attention += 1 else retry += 1
            }
        }
    }

    /**
     * This returns false if the insert throws. Each call gets a fresh operation id, so repeated
     * calls create separate rows.
     */
    suspend fun enqueueParcelReceive(receive: InboundShipmentReceive, photoPaths: List<String> = emptyList()): Boolean {
        val payload = encodeParcelReceivePayload(receive, photoPaths)
        val now = System.currentTimeMillis()
        return runCatching {
            dao.insertParcelStatusOutbox(
                ParcelStatusOutboxEntity(
                    operationId = UUID.randomUUID().toString(),
                    inboundShipmentId = receive.inboundShipmentId.toString(),
                    payloadJson = payload.toString(),
                    state = "Pending",
                    attemptCount = 0,
                    nextAttemptAtEpochMillis = now,
                    error = null,
                    createdAtEpochMillis = now,
                )
            )
        }.isSuccess
    }

}
