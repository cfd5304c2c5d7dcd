/*
 * Recovers from a refused receipt that carries a collision barcode. The queued refused receipt is
 * discarded first. Then the lines that linesToUnregister picks for that barcode stop registering
 * it as a vendor barcode, the draft gets a new operation id and is saved, and postReceipt runs
 * again with the same state holders. A failed discard ends the retry before any draft state
 * changes.
 */
package com.garnevel.quickreceive

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garnevel.core.stockops.ConnectedReceiptEvidenceDto
import com.garnevel.core.stockops.Uuid7
import com.garnevel.quickreceive.data.ConnectedDeliveryEntity
import com.garnevel.quickreceive.data.ConnectedDeliveryLineEntity
import com.garnevel.quickreceive.data.ConnectedReceiptEntity
import com.garnevel.quickreceive.data.linesToUnregister
import com.garnevel.quickreceive.di.AppContainer
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

// Drops the refused receipt, clears the colliding mappings and posts the receipt again under a fresh operation id.
internal suspend fun retryRefusedReceipt(
    queueFailedText: String,
    mappings: SnapshotStateMap<String, MappingDraft>,
    refused: ConnectedCollision,
    delivery: ConnectedDeliveryEntity?,
    container: AppContainer,
    statusState: MutableState<String>,
    linesState: MutableState<List<ConnectedDeliveryLineEntity>>,
    receiptOperationIdState: MutableState<UUID>,
    accepted: SnapshotStateMap<String, String>,
    notes: SnapshotStateMap<String, String>,
    scope: CoroutineScope,
    receiverState: MutableState<String>,
    receiptNoteState: MutableState<String>,
    collisionState: MutableState<ConnectedCollision?>,
    busyState: MutableState<Boolean>,
    quantityRequiredText: String,
    quantityNegativeText: String,
    mappingRequiredText: String,
    shortLineReasonRequiredText: String,
    attachments: SnapshotStateList<ConnectedReceiptEvidenceDto>,
    receiverRequiredText: String,
    refreshedText: String,
    waitingSyncText: String,
    selectedState: MutableState<ConnectedDeliveryEntity?>,
    deliveriesState: MutableState<List<ConnectedDeliveryEntity>>,
    receiptStatesState: MutableState<Map<String, ConnectedReceiptEntity>>,
    pendingQuantityState: MutableState<BigDecimal>,
) {
    // Without a selected delivery there is nothing to save or post, so the refused receipt stays
    // queued.
    if (delivery == null) return
    // runCatching and onFailure are inline, so the return below leaves retryRefusedReceipt itself;
    // after a failed discard the mappings, operation id and collision stay as they were, and the
    // status shows the error message or queueFailedText.
    runCatching {
        container.discardRefusedConnectedReceipt(refused.operationId.toString())
    }.onFailure { error ->
        statusState.value = error.message ?: queueFailedText
        return
    }
    // Only registerVendorBarcode changes; copy keeps each draft's other fields, and lines not
    // returned here keep registering their barcodes.
    linesToUnregister(mappings, linesState.value, refused.error.collisionBarcode).forEach { lineId ->
        mappings[lineId] = mappings.getValue(lineId).copy(registerVendorBarcode = false)
    }
    // Set before persistDraft, which reads the same holder, so the saved draft and the retried
    // post use the new id rather than the refused one.
    receiptOperationIdState.value = Uuid7.next()
    persistDraft(
        accepted = accepted,
        notes = notes,
        mappings = mappings,
        scope = scope,
        receiptOperationId = receiptOperationIdState,
        receiver = receiverState,
        receiptNote = receiptNoteState,
        container = container,
        delivery = delivery,
    )
    // Cleared before posting so the retry starts from no recorded collision.
    collisionState.value = null
    // The employee id is read from the session at call time and is null when no employee is set.
    postReceipt(
        delivery = delivery,
        scope = scope,
        receiptOperationIdState = receiptOperationIdState,
        busyState = busyState,
        collisionState = collisionState,
        accepted = accepted,
        notes = notes,
        mappings = mappings,
        quantityRequiredText = quantityRequiredText,
        quantityNegativeText = quantityNegativeText,
        mappingRequiredText = mappingRequiredText,
        shortLineReasonRequiredText = shortLineReasonRequiredText,
        attachments = attachments,
        container = container,
        receiverState = receiverState,
        receiverRequiredText = receiverRequiredText,
        linesState = linesState,
        receiptNoteState = receiptNoteState,
        refreshedText = refreshedText,
        waitingSyncText = waitingSyncText,
        selectedDeliveryState = selectedState,
        statusState = statusState,
        deliveriesState = deliveriesState,
        receiptStatesState = receiptStatesState,
        pendingQuantityState = pendingQuantityState,
        queueFailedText = queueFailedText,
        employeeId = container.stockOps.session.employee.value?.employeeId,
    )
}
