package com.garnevel.quickreceive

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

/**
 * Card for one delivery line, shown with whatever mapping draft exists for it.
 */
@Composable
private fun ConnectedDeliveryLineItem(
    line: ConnectedDeliveryLineEntity,
    delivery: ConnectedDeliveryEntity,
    mappings: SnapshotStateMap<String, MappingDraft>,
    accepted: SnapshotStateMap<String, Float>,
    notes: SnapshotStateMap<String, String>,
    status: MutableState<String>,
    mappingLine: MutableState<ConnectedDeliveryLineEntity?>,
    container: AppContainer,
    coroutineScope: CoroutineScope,
    receiptOperationId: MutableState<String>,
    receiver: MutableState<String>,
    receiptNote: MutableState<String>,
    mappingOnlineText: String,
) {
    val key = mappingChoiceKey(line)
    // Null when no draft exists for this line. Reading the snapshot map during composition makes
    // this card recompose when the entry changes.
    val mapping = mappings[key]
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(2.dp),
    ) {
        ConnectedDeliveryLineCardContent(
            line = line,
            delivery = delivery,
            mapping = mapping,
            accepted = accepted,
            notes = notes,
            status = status,
            container = container,
            coroutineScope = coroutineScope,
            receiptOperationId = receiptOperationId,
            receiver = receiver,
            receiptNote = receiptNote,
            mappingOnlineText = mappingOnlineText,
            mappingLine = mappingLine,
            mappings = mappings,
        )
    }
}
