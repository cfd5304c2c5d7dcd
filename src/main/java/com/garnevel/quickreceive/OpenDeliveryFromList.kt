/*
 * Opens a delivery picked from the list by handing it to openDelivery together with the caller's
 * draft maps, attachment list and screen state holders, all passed through unchanged.
 */
package com.garnevel.quickreceive

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garnevel.core.stockops.ConnectedReceiptEvidenceDto
import com.garnevel.quickreceive.data.ConnectedDeliveryEntity
import com.garnevel.quickreceive.data.ConnectedDeliveryLineEntity
import com.garnevel.quickreceive.di.AppContainer
import java.math.BigDecimal
import java.util.UUID

/**
 * Adds no checks or state of its own; selectedState is the holder openDelivery receives as
 * selectedDeliveryState, so whatever openDelivery writes there and into the other holders is what
 * the list screen sees.
 */
internal suspend fun openDeliveryFromList(
    delivery: ConnectedDeliveryEntity,
    container: AppContainer,
    accepted: SnapshotStateMap<String, String>,
    notes: SnapshotStateMap<String, String>,
    mappings: SnapshotStateMap<String, MappingDraft>,
    attachments: SnapshotStateList<ConnectedReceiptEvidenceDto>,
    selectedState: MutableState<ConnectedDeliveryEntity?>,
    receiptOperationIdState: MutableState<UUID>,
    linesState: MutableState<List<ConnectedDeliveryLineEntity>>,
    collisionState: MutableState<ConnectedCollision?>,
    pendingQuantityState: MutableState<BigDecimal>,
    receiverState: MutableState<String>,
    receiptNoteState: MutableState<String>,
) {
    // Named arguments keep the pairing explicit, since several parameters share the same
    // MutableState and map types and a swapped positional argument would still compile.
    openDelivery(
        container = container,
        accepted = accepted,
        notes = notes,
        mappings = mappings,
        attachments = attachments,
        selectedDeliveryState = selectedState,
        receiptOperationIdState = receiptOperationIdState,
        linesState = linesState,
        collisionState = collisionState,
        pendingQuantityState = pendingQuantityState,
        receiverState = receiverState,
        receiptNoteState = receiptNoteState,
        delivery = delivery,
    )
}
