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
internal suspend fun openDelivery(
    container: AppContainer,
    accepted: SnapshotStateMap<String, String>,
    notes: SnapshotStateMap<String, String>,
    mappings: SnapshotStateMap<String, MappingDraft>,
    attachments: SnapshotStateList<ConnectedReceiptEvidenceDto>,
    selectedDeliveryState: MutableState<ConnectedDeliveryEntity?>,
    receiptOperationIdState: MutableState<UUID>,
    linesState: MutableState<List<ConnectedDeliveryLineEntity>>,
    collisionState: MutableState<ConnectedCollision?>,
    pendingQuantityState: MutableState<BigDecimal>,
    receiverState: MutableState<String>,
    receiptNoteState: MutableState<String>,
    delivery: ConnectedDeliveryEntity,
) {
    selectedDeliveryState.value = delivery
    receiptOperationIdState.value = Uuid7.next()
    linesState.value = container.connectedDeliveryLines(
        delivery.accountNo,
        UUID.fromString(delivery.connectionId),
        UUID.fromString(delivery.deliveryId),
    )
    // Clears state left from a previously opened delivery, so nothing carries over.
    accepted.clear()
    notes.clear()
    mappings.clear()
    attachments.clear()
    collisionState.value = null
    // Sums every pending accepted quantity as BigDecimal, so no pending stock gives zero. For
    // example, "2" and "1.5" give 3.5.
    pendingQuantityState.value = container.connectedPendingStock(
        delivery.accountNo,
        UUID.fromString(delivery.connectionId),
        UUID.fromString(delivery.deliveryId),
    ).fold(BigDecimal.ZERO) { total, pending -> total + BigDecimal(pending.acceptedQuantity) }
    receiverState.value = container.stockOps.session.employee.value?.name.orEmpty()
    receiptNoteState.value = ""
    linesState.value.forEach { line ->
        accepted[line.deliveryLineId] = line.declaredQuantity
        container.connectedMapping(
            delivery.accountNo,
            UUID.fromString(delivery.connectionId),
            UUID.fromString(line.vendorProductId),
        )?.let { mapping ->
            mappings[mappingChoiceKey(line)] = mapping.toDraft()
        }
    }
    container.connectedReceiptDraft(
        delivery.accountNo,
        UUID.fromString(delivery.connectionId),
        UUID.fromString(delivery.deliveryId),
    )?.let { payload ->
        decodeConnectedReceiptDraft(payload)?.let { draft ->
            receiverState.value = draft.receiverName.ifBlank { receiverState.value }
            receiptNoteState.value = draft.receiptNote
            // Reusing the draft's operation id lets a resumed receipt keep the id from the earlier
            // session instead of the fresh one set above.
            draft.operationId?.let { receiptOperationIdState.value = UUID.fromString(it) }
            // Only restore draft entries that still belong to the delivery's current lines.
            val activeLineIds = linesState.value.map { it.deliveryLineId }.toSet()
            val activeVendorProductIds = linesState.value.map { it.vendorProductId }.toSet()
            // This runs after the declared-quantity defaults, so saved draft values overwrite them
            // only for lines still on the delivery.
            accepted.putAll(draft.accepted.filterKeys { it in activeLineIds })
            notes.putAll(draft.notes.filterKeys { it in activeLineIds })
            mappings.putAll(draft.mappings.filterKeys { it in activeVendorProductIds })
        }
    }
}
