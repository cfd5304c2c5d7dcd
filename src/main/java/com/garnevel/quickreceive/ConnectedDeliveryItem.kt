package com.garnevel.quickreceive

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.garnevel.quickreceive.data.ConnectedDeliveryEntity
import com.garnevel.quickreceive.data.ConnectedReceiptEntity
import com.garnevel.quickreceive.di.AppContainer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card for one delivery. Tapping it prepares a receive form, but only while no receipt exists for
 * the delivery; otherwise the card is not clickable.
 */
@Composable
private fun ConnectedDeliveryItem(
    item: ConnectedDeliveryEntity,
    container: AppContainer,
    coroutineScope: CoroutineScope,
    deliveries: MutableState<List<ConnectedDeliveryEntity>>,
    receiptStates: MutableState<List<ConnectedReceiptEntity>>,
    status: MutableState<String>,
    selected: MutableState<ConnectedDeliveryState?>,
    pendingQuantity: MutableState<Float>,
    mappings: SnapshotStateMap<String, MappingDraft>,
    accepted: SnapshotStateMap<String, Float>,
    notes: SnapshotStateMap<String, String>,
    attachments: SnapshotStateList<String>,
    receiptOperationId: MutableState<String>,
    lines: MutableState<List<ConnectedReceiptLineEntity>>,
    collision: MutableState<ConnectedCollisionTarget?>,
    receiver: MutableState<String>,
    receiptNote: MutableState<String>,
) {
    val openDeliveryLabel = stringResource(
        R.string.connected_open_delivery,
        item.displayName,
    )
    // Non-null when this delivery already has a receipt, which disables the card click.
    val receipt = connectedReceiptForDelivery(receiptStates.value, item)
    // Opening a delivery resets the receive form to the freshly prepared state.
    val onClick = remember(coroutineScope, container, item) {
        {
            coroutineScope.launch {
                prepareConnectedReceive(
                    container = container,
                    shopId = item.key.shopId,
                    deliveryType = item.key.deliveryType,
                    deliveryId = item.key.deliveryId,
                    revisionSeq = item.key.revisionSeq,
                    existingLines = accepted,
                ) { prepared ->
                    lines.value = prepared.lines
                    // Merged, not cleared: quantities for keys missing from prepared.accepted
                    // stay, and matching keys take the prepared value. Notes and mappings are
                    // emptied instead.
                    accepted.putAll(prepared.accepted)
                    notes.clear()
                    mappings.clear()
                    attachments.clear()
                    // Photos are replaced wholesale by the prepared URIs.
                    attachments.addAll(prepared.photoUris)
                    collision.value = null
                    receiver.value = ""
                    receiptNote.value = ""
                    receiptOperationId.value = prepared.operationId
                    selected.value = prepared.state
                    pendingQuantity.value = 0f
                }
            }
            // Discards the Job returned by launch so the lambda has type () -> Unit, as clickable
            // expects.
            Unit
        }
    }
    // Remembered per label, so the semantics block is rebuilt only when the localized text
    // changes.
    val cardContentDescription = remember(openDeliveryLabel) {
        { semanticsReceiver: SemanticsPropertyReceiver ->
            semanticsReceiver.contentDescription = openDeliveryLabel
            Unit
        }
    }
    // clickable comes before padding, so the padded area is also part of the touch target.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = receipt == null, onClick = onClick)
            .padding(16.dp)
            .semantics(properties = cardContentDescription),
    ) {
        ConnectedDeliveryCardContent(
            item = item,
            receipt = receipt,
            container = container,
            status = status,
            coroutineScope = coroutineScope,
            deliveries = deliveries,
            receiptStates = receiptStates,
            selected = selected,
            pendingQuantity = pendingQuantity,
        )
    }
}
