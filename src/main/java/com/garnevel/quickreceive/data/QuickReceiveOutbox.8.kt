package com.garnevel.quickreceive.data

import com.garnevel.core.stockops.ConnectedMappingReplaceOutcome
import com.garnevel.core.stockops.ConnectedMappingReplaceRequest
import com.garnevel.core.stockops.ConnectedMappingReplaceResult

class QuickReceiveOutbox(private val dao: QuickReceiveDao) {

    // Drains the stored connected-mapping replacements: sends each ready entry once, records the
    // outcome in the outbox and reports whether any entry must be retried.
    internal suspend fun drainConnectedMappingReplacementsWith(
        accountNo: String,
        sender: suspend (ConnectedMappingReplaceRequest) -> ConnectedMappingReplaceResult?,
    ): ConnectedDrainOutcome {
        var blocked = false
        var processed = 0
        // One timestamp serves the readiness query, every retry schedule and the stored mapping's
        // time.
        val now = System.currentTimeMillis()
        for (item in dao.connectedMappingReplacementsReady(accountNo, now)) {
            val attemptCount = item.attemptCount + 1
            // Stores the incremented attempt count before decoding or sending, so the attempt is
            // counted even if no outcome is written later.
            dao.updateConnectedMappingReplacementOutbox(
                item.operationId,
                "InFlight",
                attemptCount,
                now,
                null,
            )
            // A decode that throws is treated like one that returns null: the entry goes to
            // NeedsAttention and is not retried.
            val request = runCatching {
                decodeValidatedConnectedMappingReplacementOutbox(item, accountNo)
            }.getOrNull()
            if (request == null) {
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
            val result = sendOrNull { sender(request) }
            // A null result from sendOrNull falls through to the else branch and is retried as a
            // network failure.
            when (result?.outcome) {
                ConnectedMappingReplaceOutcome.Success -> {
                    val mapping = result?.mapping
                    // Success is accepted only when the returned mapping matches the requested
                    // vendor product and product; anything else is retried as malformed.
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
                        dao.applyConnectedMappingReplacementSuccess(item.operationId, mappingEntity)
                    } else {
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

                // Expired authentication goes back to Pending with a delay instead of RetryAt, and
                // still blocks the drain.
                ConnectedMappingReplaceOutcome.AuthExpired -> {
                    dao.updateConnectedMappingReplacementOutbox(
                        item.operationId,
                        "Pending",
                        attemptCount,
                        now + retryDelay(attemptCount),
                        result?.error ?: "Authentication required",
                    )
                    blocked = true
                }

                // A rejection is final: it is parked in NeedsAttention and does not block the
                // drain.
                ConnectedMappingReplaceOutcome.Rejected -> {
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
        // A blocked entry does not stop the loop; later entries are still sent, but the drain
        // reports incomplete.
        return ConnectedDrainOutcome(!blocked, processed)
    }

}
