/*
 * Shows one line of a connected delivery inside a padded card. It looks up the line's mapping
 * draft by mappingChoiceKey. It passes that draft, together with the shared accepted, notes,
 * mappings, receipt and status state holders, to ConnectedLineCardContent, whose returned content
 * is drawn inside the card.
 */
package com.garnevel.quickreceive

import java.util.UUID
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garnevel.quickreceive.data.ConnectedDeliveryEntity
import com.garnevel.quickreceive.data.ConnectedDeliveryLineEntity
import com.garnevel.quickreceive.di.AppContainer

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ConnectedDeliveryLineItem(
    line: ConnectedDeliveryLineEntity,
    delivery: ConnectedDeliveryEntity,
    mappings: SnapshotStateMap<String, MappingDraft>,
    accepted: SnapshotStateMap<String, String>,
    notes: SnapshotStateMap<String, String>,
    status: MutableState<String>,
    mappingLine: MutableState<ConnectedDeliveryLineEntity?>,
    container: AppContainer,
    coroutineScope: CoroutineScope,
    receiptOperationId: MutableState<UUID>,
    receiver: MutableState<String>,
    receiptNote: MutableState<String>,
    mappingOnlineText: String,
) {
    // Key under which this line's mapping draft is stored in mappings.
    val key = mappingChoiceKey(line)
    // Null when no draft exists yet for this line.
    val mapping = mappings[key]
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(2.dp),
    ) {
        // ConnectedLineCardContent is called to build a content function, and the trailing ()
        // invokes it right away inside the card.
        ConnectedLineCardContent(
            line = line,
            accepted = accepted,
            notes = notes,
            mapping = mapping,
            mappings = mappings,
            receiptOperationId = receiptOperationId,
            receiver = receiver,
            receiptNote = receiptNote,
            status = status,
            mappingLine = mappingLine,
            container = container,
            delivery = delivery,
            scope = coroutineScope,
            mappingOnlineText = mappingOnlineText,
        )()
    }
}
