/*
 * Renders one connected delivery as a tappable card in a list. Tapping launches
 * openDeliveryFromList in the given coroutine scope and hands it the shared accepted, notes,
 * mappings, attachments, selection and receipt-form state holders, so it can load the delivery for
 * editing. A confirmed receipt found in receiptStates turns the tap off. The card content gets
 * that receipt along with the list, status and selection state.
 */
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

import com.garnevel.core.stockops.ConnectedReceiptEvidenceDto
import com.garnevel.quickreceive.data.ConnectedDeliveryEntity
import com.garnevel.quickreceive.data.ConnectedDeliveryLineEntity
import java.math.BigDecimal
import java.util.UUID
import com.garnevel.quickreceive.data.ConnectedReceiptEntity
import com.garnevel.quickreceive.di.AppContainer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ConnectedDeliveryItem(
    item: ConnectedDeliveryEntity,
    container: AppContainer,
    coroutineScope: CoroutineScope,
    deliveries: MutableState<List<ConnectedDeliveryEntity>>,
    receiptStates: MutableState<Map<String, ConnectedReceiptEntity>>,
    status: MutableState<String>,
    selected: MutableState<ConnectedDeliveryEntity?>,
    pendingQuantity: MutableState<BigDecimal>,
    mappings: SnapshotStateMap<String, MappingDraft>,
    accepted: SnapshotStateMap<String, String>,
    notes: SnapshotStateMap<String, String>,
    attachments: SnapshotStateList<ConnectedReceiptEvidenceDto>,
    receiptOperationId: MutableState<UUID>,
    lines: MutableState<List<ConnectedDeliveryLineEntity>>,
    collision: MutableState<ConnectedCollision?>,
    receiver: MutableState<String>,
    receiptNote: MutableState<String>,
) {
    // Localized label that includes the delivery's display name; it is reused as the card's
    // accessibility description.
    val openDeliveryLabel = stringResource(
        R.string.connected_open_delivery,
        item.displayName,
    )
    // A delivery with a receipt already confirmed can't be opened again.
    val receipt = connectedReceiptForDelivery(receiptStates.value, item)
    // Cached click handler that is rebuilt only when the scope, container or item changes, so
    // recompositions reuse the same lambda.
    val onClick = remember(coroutineScope, container, item) {
        {
            // openDeliveryFromList runs as a coroutine, so the click returns at once and its
            // results land in the passed state holders.
            coroutineScope.launch {
                openDeliveryFromList(
                    item, container, accepted, notes, mappings, attachments, selected,
                    receiptOperationId, lines, collision, pendingQuantity, receiver, receiptNote,
                )
            }
            // Makes the lambda return Unit instead of the launched Job, which matches the onClick
            // type.
            Unit
        }
    }
    // Semantics block cached per label; it sets contentDescription so screen readers announce the
    // open action.
    val cardContentDescription = remember(openDeliveryLabel) {
        { semanticsReceiver: SemanticsPropertyReceiver ->
            semanticsReceiver.contentDescription = openDeliveryLabel
            Unit
        }
    }
    // clickable comes before padding, so the whole card, including its 16dp inset, reacts to taps;
    // the click is off whenever a receipt exists.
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
