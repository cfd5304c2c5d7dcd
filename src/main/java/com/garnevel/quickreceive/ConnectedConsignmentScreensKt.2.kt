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
internal fun postReceipt(
    delivery: ConnectedDeliveryEntity,
    scope: CoroutineScope,
    receiptOperationIdState: MutableState<UUID>,
    busyState: MutableState<Boolean>,
    collisionState: MutableState<ConnectedCollision?>,
    accepted: SnapshotStateMap<String, String>,
    notes: SnapshotStateMap<String, String>,
    mappings: SnapshotStateMap<String, MappingDraft>,
    quantityRequiredText: String,
    quantityNegativeText: String,
    mappingRequiredText: String,
    shortLineReasonRequiredText: String,
    attachments: SnapshotStateList<ConnectedReceiptEvidenceDto>,
    container: AppContainer,
    receiverState: MutableState<String>,
    receiverRequiredText: String,
    linesState: MutableState<List<ConnectedDeliveryLineEntity>>,
    receiptNoteState: MutableState<String>,
    refreshedText: String,
    waitingSyncText: String,
    selectedDeliveryState: MutableState<ConnectedDeliveryEntity?>,
    statusState: MutableState<String>,
    deliveriesState: MutableState<List<ConnectedDeliveryEntity>>,
    receiptStatesState: MutableState<Map<String, ConnectedReceiptEntity>>,
    pendingQuantityState: MutableState<BigDecimal>,
    queueFailedText: String,
    employeeId: UUID?,
) {
    // The operation id is taken when posting starts, not when the coroutine runs.
    val postedOperationId = receiptOperationIdState.value
    scope.launch {
        busyState.value = true
        // A collision from an earlier attempt is cleared before this one starts.
        collisionState.value = null
        runCatching {
            // A blank receiver name fails before any line is validated. The thrown message becomes
            // the status through onFailure.
            if (receiverState.value.isBlank()) throw IllegalArgumentException(receiverRequiredText)
            val submissionLines = buildConnectedReceiptLineSubmissions(
                lines = linesState.value,
                accepted = accepted,
                notes = notes,
                mappings = mappings,
                quantityRequiredMessage = quantityRequiredText,
                quantityNegativeMessage = quantityNegativeText,
                mappingRequiredMessage = mappingRequiredText,
                shortLineReasonRequiredMessage = shortLineReasonRequiredText,
            )
            // A malformed connection, delivery or revision id makes UUID.fromString throw.
            // runCatching reports it like any other failure.
            val queued = container.enqueueConnectedReceipt(
                ConnectedReceiptSubmitRequest(
                    operationId = postedOperationId,
                    accountNo = delivery.accountNo,
                    connectionId = UUID.fromString(delivery.connectionId),
                    deliveryId = UUID.fromString(delivery.deliveryId),
                    deliveryRevision = delivery.deliveryRevision,
                    deliveryRevisionId = UUID.fromString(delivery.deliveryRevisionId),
                    receiverName = receiverState.value.trim(),
                    lines = submissionLines,
                    attachments = attachments.toList(),
                    receiptNote = receiptNoteState.value.trim().takeIf { it.isNotEmpty() },
                    receiverEmployeeId = employeeId,
                )
            )
            // The draft is cleared only after the enqueue returns, so a failed enqueue keeps it.
            // If clearing throws, failure is reported although the receipt is already queued.
            container.clearConnectedReceiptDraft(
                accountNo = delivery.accountNo,
                connectionId = UUID.fromString(delivery.connectionId),
                deliveryId = UUID.fromString(delivery.deliveryId),
            )
            queued
        }.onSuccess { queued ->
            if (selectedDeliveryState.value?.deliveryKey == delivery.deliveryKey) {
                // Only the exact result "Synced" shows the refreshed message. Any other queue
                // result shows the waiting message.
                statusState.value = if (queued == "Synced") refreshedText else waitingSyncText
                selectedDeliveryState.value = null
                loadCached(scope, container, deliveriesState, receiptStatesState, selectedDeliveryState, pendingQuantityState)
            }
        }.onFailure { throwable ->
            if (selectedDeliveryState.value?.deliveryKey == delivery.deliveryKey) {
                statusState.value = throwable.message ?: queueFailedText
                // Only a rejection with error code "BarcodeCollision" sets a collision. It carries
                // the operation id the request was sent with, not the current one.
                collisionState.value = (throwable as? ConnectedReceiptRejectedException)
                    ?.takeIf { it.errorCode == "BarcodeCollision" }
                    ?.let { ConnectedCollision(error = it, operationId = postedOperationId) }
            }
        }
        // Busy is reset even when the delivery is no longer selected and no status was written.
        busyState.value = false
    }
}
