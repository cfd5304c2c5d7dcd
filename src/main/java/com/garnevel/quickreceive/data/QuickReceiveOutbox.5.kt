package com.garnevel.quickreceive.data

import com.garnevel.core.stockops.ConnectedReceiptSubmitRequest
import com.garnevel.core.stockops.ConnectedReceiptSubmitResult
import com.garnevel.core.stockops.ConnectedReceiveOutcome
import java.math.BigDecimal

/**
 * Drains the outbox of connected receipts: reads the entries that are ready, sends each
 * stored receipt, and records the outcome as a success, a permanent failure, a pending
 * state or a retry.
 */
class QuickReceiveOutbox(private val dao: QuickReceiveDao) {

    internal suspend fun drainConnectedWith(
        accountNo: String,
        sender: suspend (ConnectedReceiptSubmitRequest) -> ConnectedReceiptSubmitResult,
    ): ConnectedDrainOutcome {
        // Set when an entry has to be retried later.
        var anyFailure = false
        // Counts entries that failed permanently.
        var drained = 0
        // One timestamp serves the whole drain: it selects ready entries, stamps each claim and
        // anchors every retry time.
        val now = System.currentTimeMillis()
        for (entity in dao.connectedOutboxReady(accountNo, now)) {
            // The attempt is counted before sending, so an interrupted send still counts toward
            // the next retry delay.
            val attempted = entity.attemptCount + 1
            // Persist the claim before side effects.
            dao.updateConnectedOutbox(entity.operationId, "InFlight", attempted, now, null)
            // Any decode or validation exception becomes null. A stored payload cannot change, so
            // it fails permanently instead of being retried.
            val request = runCatching { decodeValidatedConnectedOutbox(entity, accountNo) }.getOrNull()
            if (request == null) {
                dao.applyConnectedPermanentFailure(
                    entity.operationId,
                    attempted,
                    "Stored receipt payload is invalid",
                )
                drained += 1
                continue
            }
            val result = sendOrNull { sender(request) }
            // A null result from sendOrNull falls through to the else branch and is retried as a
            // network failure.
            when (result?.outcome) {
                ConnectedReceiveOutcome.ACCEPTED -> {
                    val responseLines = result.lines
                    val responseByLine = responseLines.associateBy { it.deliveryLineId }
                    // Every request line needs a matching response line with the same quantity
                    // and, for positive quantities, a usable product mapping.
                    val malformed = responseLines.size != request.lines.size ||
                        responseByLine.size != responseLines.size ||
                        request.lines.any { requestLine ->
                            val responseLine = responseByLine[requestLine.deliveryLineId]
                            val localMapping = dao.connectedMapping(
                                connectedMappingKey(
                                    request.accountNo,
                                    request.connectionId,
                                    requestLine.vendorProductId,
                                ),
                            )
                            // The response carries everything needed to store a new mapping for
                            // this line.
                            val responseMappingComplete = responseLine?.mappedVendorProductRevision != null &&
                                !responseLine.retailerProductCode.isNullOrBlank() &&
                                !responseLine.retailerProductName.isNullOrBlank() &&
                                responseLine.vendorUpdateAvailable != null
                            // Otherwise the line is accepted if its ids match the mapping already
                            // stored locally. Ids are compared as strings because the stored
                            // entity keeps them as strings.
                            val matchesLocalMapping = localMapping != null &&
                                responseLine != null &&
                                localMapping.productMappingId == responseLine.productMappingId?.toString() &&
                                localMapping.productId == responseLine.productId?.toString()
                            // compareTo ignores scale, so 5 and 5.00 count as equal quantities
                            // where equals would not. Lines with zero or negative quantities need
                            // no product, mapping or stock movement.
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
                    // An accepted response missing either id is treated like a malformed one and
                    // retried, not applied.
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
                        for (responseLine in responseLines) {
                            // The size and uniqueness checks above ensure each response id is
                            // unique and that every request line has a response.
                            val requestLine = request.lines.single { it.deliveryLineId == responseLine.deliveryLineId }
                            val mappingRevision = responseLine.mappedVendorProductRevision
                            val retailerCode = responseLine.retailerProductCode
                            val retailerName = responseLine.retailerProductName
                            // Only complete mappings are written. Lines that passed through the
                            // local-mapping match keep the stored mapping unchanged.
                            if (responseLine.productMappingId != null &&
                                responseLine.productId != null &&
                                mappingRevision != null &&
                                !retailerCode.isNullOrBlank() &&
                                !retailerName.isNullOrBlank()
                            ) {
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
                ConnectedReceiveOutcome.REJECTED -> {
                    // A rejection is final and keeps the back office error code and collision
                    // barcode with the entry.
                    dao.applyConnectedPermanentFailure(
                        entity.operationId,
                        attempted,
                        result.error ?: "Back office rejected this connected receipt",
                        result.errorCode,
                        result.collisionBarcode,
                    )
                    drained += 1
                }
                ConnectedReceiveOutcome.PENDING -> {
                    // Pending entries are rescheduled with the same delay as retries but keep
                    // their own state.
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
        // The first value is true only when no entry was left for a later attempt. Permanent
        // failures do not make it false.
        return ConnectedDrainOutcome(!anyFailure, drained)
    }

}
