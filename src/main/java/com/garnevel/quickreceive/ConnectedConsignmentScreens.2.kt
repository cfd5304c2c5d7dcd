package com.garnevel.quickreceive

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garnevel.core.stockops.ConnectedConsignmentConnectionDto
import com.garnevel.core.stockops.ConnectedReceiptEvidenceDto
import com.garnevel.core.stockops.ConnectedRetailProductDto
import com.garnevel.quickreceive.data.ConnectedDeliveryEntity
import com.garnevel.quickreceive.data.ConnectedDeliveryLineEntity
import com.garnevel.quickreceive.data.ConnectedReceiptEntity
import com.garnevel.quickreceive.di.AppContainer
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each helper returns the state's value at the moment of the call; later changes to the state are
 * not reflected in the returned value.
 */
private fun readConnections(state: MutableState<List<ConnectedConsignmentConnectionDto>>): List<ConnectedConsignmentConnectionDto> = state.value
private fun readDeliveries(state: MutableState<List<ConnectedDeliveryEntity>>): List<ConnectedDeliveryEntity> = state.value
private fun readReceiptsByKey(state: MutableState<Map<String, ConnectedReceiptEntity>>): Map<String, ConnectedReceiptEntity> = state.value
private fun readSelectedDelivery(state: MutableState<ConnectedDeliveryEntity?>): ConnectedDeliveryEntity? = state.value
private fun readDeliveryLines(state: MutableState<List<ConnectedDeliveryLineEntity>>): List<ConnectedDeliveryLineEntity> = state.value
private fun readAmount(state: MutableState<BigDecimal>): BigDecimal = state.value
private fun readSelectedLine(state: MutableState<ConnectedDeliveryLineEntity?>): ConnectedDeliveryLineEntity? = state.value
private fun readProducts(state: MutableState<List<ConnectedRetailProductDto>>): List<ConnectedRetailProductDto> = state.value
private fun readFirstText(state: MutableState<String>): String = state.value
private fun readSecondText(state: MutableState<String>): String = state.value
private fun readUuid(state: MutableState<UUID>): UUID = state.value
private fun readText(state: MutableState<String>): String = state.value
private fun readCollision(state: MutableState<ConnectedCollision>): ConnectedCollision = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
// Attaches a picked file to the selected delivery; does nothing when no delivery is selected or picking was cancelled.
internal fun onEvidencePicked(
    scope: CoroutineScope,
    selectedDelivery: MutableState<ConnectedDeliveryEntity?>,
    attachments: SnapshotStateList<ConnectedReceiptEvidenceDto>,
    canonicalizer: ConnectedEvidenceCanonicalizer,
    queueFailedText: String,
    status: MutableState<String>,
    uri: Uri?
) {
    val delivery = readSelectedDelivery(selectedDelivery) ?: return
    // The delivery is read before launching, so the file goes to the delivery selected at pick
    // time even if the selection changes while attaching.
    if (uri != null) scope.launch { queueEvidence(attachments, canonicalizer, uri, delivery, queueFailedText, status) }
}
// Encodes the current receipt inputs and saves them in the background as the delivery's draft.
internal fun persistDraft(
    accepted: SnapshotStateMap<String, String>,
    notes: SnapshotStateMap<String, String>,
    mappings: SnapshotStateMap<String, MappingDraft>,
    scope: CoroutineScope,
    receiptOperationId: MutableState<UUID>,
    receiver: MutableState<String>,
    receiptNote: MutableState<String>,
    container: AppContainer,
    delivery: ConnectedDeliveryEntity
) {
    // The JSON is built here, before launching, so the saved draft holds the inputs as they are at
    // call time. Edits made while the save is pending are not included, and each map is copied
    // with toMap first.
    val json = encodeConnectedReceiptDraft(ConnectedReceiptDraftSnapshot(readUuid(receiptOperationId).toString(), readFirstText(receiver), readSecondText(receiptNote), accepted.toMap(), notes.toMap(), mappings.toMap()))
    scope.launch {
        // UUID.fromString throws IllegalArgumentException on a malformed id. That happens inside
        // the launched coroutine, so it fails the save there rather than failing the caller.
        container.saveConnectedReceiptDraft(delivery.accountNo, UUID.fromString(delivery.connectionId), UUID.fromString(delivery.deliveryId), json)
    }
}
