package com.garnevel.quickreceive

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garnevel.core.stockops.ConnectedReceiptEvidenceDto
import com.garnevel.core.stockops.ConnectedReceiptSubmitRequest
import com.garnevel.quickreceive.data.ConnectedDeliveryEntity
import com.garnevel.quickreceive.data.ConnectedDeliveryLineEntity
import com.garnevel.quickreceive.data.ConnectedReceiptEntity
import com.garnevel.quickreceive.di.AppContainer
import com.garnevel.quickreceive.di.ConnectedReceiptRejectedException
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Queues the receipt for the given delivery and clears its draft. The outcome only
// updates status, selection and collision if that delivery is still selected.
private fun postReceipt(
    entity: ConnectedDeliveryEntity,
    scope: CoroutineScope,
    container: AppContainer,
    selected: MutableState<ConnectedDeliveryEntity?>,
    lines: MutableState<List<ConnectedDeliveryLineEntity>>,
    accepted: SnapshotStateMap<String, String>,
    notes: SnapshotStateMap<String, String>,
    mappedSkuIds: SnapshotStateMap<String, MappingDraft>,
    quantityRequiredMessage: String,
    quantityNegativeMessage: String,
    mappingMissingMessage: String,
    shortLineReasonMessage: String,
    receiverName: MutableState<String>,
    receiverEmployeeId: UUID,
    receiverMissingMessage: String,
    note: MutableState<String>,
    attachments: SnapshotStateList<ConnectedReceiptEvidenceDto>,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    collision: MutableState<ConnectedCollision?>,
    refreshedMessage: String,
    waitingMessage: String,
    queueFailedMessage: String,
    deliveries: MutableState<List<ConnectedDeliveryEntity>>,
    receiptStates: MutableState<Map<String, ConnectedReceiptEntity>>,
    pendingQuantity: MutableState<BigDecimal>,
    operationId: MutableState<UUID>,
) {
    // The operation id is taken when posting starts, not when the coroutine runs.
    val postedOperationId = operationId.value
    scope.launch {
        busy.value = true
        // A collision from an earlier attempt is cleared before this one starts.
        collision.value = null
        runCatching {
            // A blank receiver name fails before any line is validated. The thrown message becomes
            // the status through onFailure.
            if (receiverName.value.isBlank()) throw IllegalArgumentException(receiverMissingMessage)
            val submissionLines = buildConnectedReceiptLineSubmissions(
                lines = lines.value,
                accepted = accepted,
                notes = notes,
                mappedSkuIds = mappedSkuIds,
                quantityRequiredMessage = quantityRequiredMessage,
                quantityNegativeMessage = quantityNegativeMessage,
                mappingMissingMessage = mappingMissingMessage,
                shortLineReasonMessage = shortLineReasonMessage,
            )
            // A malformed connection, delivery or revision id makes UUID.fromString throw.
            // runCatching reports it like any other failure.
            val queued = container.enqueueConnectedReceipt(
                ConnectedReceiptSubmitRequest(
                    clientOperationId = postedOperationId,
                    accountNo = entity.accountNo,
                    connectionId = UUID.fromString(entity.connectionId),
                    deliveryId = UUID.fromString(entity.deliveryId),
                    expectedDeliveryRevision = entity.deliveryRevision,
                    expectedDeliveryRevisionId = UUID.fromString(entity.deliveryRevisionId),
                    receiverName = receiverName.value.trim(),
                    lines = submissionLines,
                    attachments = attachments.toList(),
                    note = note.value.trim().takeIf { it.isNotEmpty() },
                    receiverEmployeeId = receiverEmployeeId,
                )
            )
            // The draft is cleared only after the enqueue returns, so a failed enqueue keeps it.
            // If clearing throws, failure is reported although the receipt is already queued.
            container.clearConnectedReceiptDraft(
                accountNo = entity.accountNo,
                connectionId = UUID.fromString(entity.connectionId),
                deliveryId = UUID.fromString(entity.deliveryId),
            )
            queued
        }.onSuccess { queued ->
            if (selected.value?.deliveryKey == entity.deliveryKey) {
                // Only the exact result "Synced" shows the refreshed message. Any other queue
                // result shows the waiting message.
                status.value = if (queued == "Synced") refreshedMessage else waitingMessage
                selected.value = null
                loadCached(scope, container, deliveries, receiptStates, selected, pendingQuantity)
            }
        }.onFailure { throwable ->
            if (selected.value?.deliveryKey == entity.deliveryKey) {
                status.value = throwable.message ?: queueFailedMessage
                // Only a rejection with error code "BarcodeCollision" sets a collision. It carries
                // the operation id the request was sent with, not the current one.
                collision.value = (throwable as? ConnectedReceiptRejectedException)
                    ?.takeIf { it.errorCode == "BarcodeCollision" }
                    ?.let { ConnectedCollision(error = it, operationId = postedOperationId) }
            }
        }
        // Busy is reset even when the delivery is no longer selected and no status was written.
        busy.value = false
    }
}
