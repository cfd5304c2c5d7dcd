package com.garnevel.quickreceive

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garnevel.core.stockops.ConnectedReceiptEvidenceDto
import com.garnevel.core.stockops.Uuid7
import com.garnevel.quickreceive.data.ConnectedDeliveryEntity
import com.garnevel.quickreceive.data.ConnectedDeliveryLineEntity
import com.garnevel.quickreceive.di.AppContainer
import java.math.BigDecimal
import java.util.UUID

// Opens a delivery: loads its lines, pending stock, product mappings and any saved receipt draft
// into the screen state.
private suspend fun openDelivery(
    container: AppContainer,
    delivery: ConnectedDeliveryEntity,
    deliveryState: MutableState<ConnectedDeliveryEntity>,
    operationIdState: MutableState<UUID>,
    linesState: MutableState<List<ConnectedDeliveryLineEntity>>,
    acceptedState: SnapshotStateMap<String, String>,
    notesState: SnapshotStateMap<String, String>,
    mappingsState: SnapshotStateMap<String, MappingDraft>,
    evidenceState: SnapshotStateList<ConnectedReceiptEvidenceDto>,
    collisionState: MutableState<ConnectedCollision?>,
    myPendingQuantityState: MutableState<BigDecimal>,
    receiverNameState: MutableState<String>,
    receiptNoteState: MutableState<String>,
) {
    deliveryState.value = delivery
    operationIdState.value = Uuid7.next()
    linesState.value = container.connectedDeliveryLines(
        delivery.accountNo,
        UUID.fromString(delivery.connectionId),
        UUID.fromString(delivery.deliveryId),
    )
    // Clears state left from a previously opened delivery, so nothing carries over.
    acceptedState.clear()
    notesState.clear()
    mappingsState.clear()
    evidenceState.clear()
    collisionState.value = null
    // Sums every pending accepted quantity as BigDecimal, so no pending stock gives zero. For
    // example, "2" and "1.5" give 3.5.
    myPendingQuantityState.value = container.connectedPendingStock(
        delivery.accountNo,
        UUID.fromString(delivery.connectionId),
        UUID.fromString(delivery.deliveryId),
    ).fold(BigDecimal.ZERO) { total, pending -> total + BigDecimal(pending.acceptedQuantity) }
    receiverNameState.value = container.stockOps.session.employee.value?.name.orEmpty()
    receiptNoteState.value = ""
    linesState.value.forEach { line ->
        acceptedState[line.deliveryLineId] = line.declaredQuantity
        container.connectedMapping(
            delivery.accountNo,
            UUID.fromString(delivery.connectionId),
            UUID.fromString(line.vendorProductId),
        )?.let { mapping ->
            mappingsState[mappingChoiceKey(line)] = mapping.toDraft()
        }
    }
    container.connectedReceiptDraft(
        delivery.accountNo,
        UUID.fromString(delivery.connectionId),
        UUID.fromString(delivery.deliveryId),
    )?.let { payload ->
        decodeConnectedReceiptDraft(payload)?.let { draft ->
            receiverNameState.value = draft.receiverName.ifBlank { receiverNameState.value }
            receiptNoteState.value = draft.receiptNote
            // Reusing the draft's operation id lets a resumed receipt keep the id from the earlier
            // session instead of the fresh one set above.
            draft.operationId?.let { operationIdState.value = UUID.fromString(it) }
            // Only restore draft entries that still belong to the delivery's current lines.
            val activeLineIds = linesState.value.map { it.deliveryLineId }.toSet()
            val activeVendorProductIds = linesState.value.map { it.vendorProductId }.toSet()
            // This runs after the declared-quantity defaults, so saved draft values overwrite them
            // only for lines still on the delivery.
            acceptedState.putAll(draft.accepted.filterKeys { it in activeLineIds })
            notesState.putAll(draft.notes.filterKeys { it in activeLineIds })
            mappingsState.putAll(draft.mappings.filterKeys { it in activeVendorProductIds })
        }
    }
}
