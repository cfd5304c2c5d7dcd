/*
 * Replaces a delivery line's vendor-to-retail product mapping through the app container, then
 * mirrors the result into Compose state and persists the draft. The busy flag brackets the call.
 * Success records the new mapping and closes the mapping picker, while failure only sets the
 * status text.
 */
package com.garnevel.quickreceive

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garnevel.core.stockops.ConnectedRetailProductDto
import com.garnevel.quickreceive.data.ConnectedDeliveryEntity
import com.garnevel.quickreceive.data.ConnectedDeliveryLineEntity
import com.garnevel.quickreceive.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

internal suspend fun replaceMappingAndPersist(
    busy: MutableState<Boolean>,
    container: AppContainer,
    delivery: ConnectedDeliveryEntity,
    line: ConnectedDeliveryLineEntity,
    product: ConnectedRetailProductDto,
    reason: String,
    register: Boolean,
    mappings: SnapshotStateMap<String, MappingDraft>,
    accepted: SnapshotStateMap<String, String>,
    notes: SnapshotStateMap<String, String>,
    scope: CoroutineScope,
    receiptOperationId: MutableState<UUID>,
    receiver: MutableState<String>,
    receiptNote: MutableState<String>,
    mappingLine: MutableState<ConnectedDeliveryLineEntity?>,
    searchResults: MutableState<List<ConnectedRetailProductDto>>,
    mappingOnlineText: String,
    status: MutableState<String>
) {
    busy.value = true
    // Connection and vendor product ids are held as strings, so UUID.fromString throws on
    // malformed ones and lands in onFailure like a failed remote call.
    runCatching {
        container.replaceConnectedMapping(
            delivery.accountNo,
            UUID.fromString(delivery.connectionId),
            UUID.fromString(line.vendorProductId),
            product.productId,
            reason,
            register
        )
    }.onSuccess {
        // Keyed by mappingChoiceKey, so this replaces any earlier choice for the line, and it
        // precedes persistDraft so the saved draft includes it.
        mappings[mappingChoiceKey(line)] = it.toDraft()
        persistDraft(
            accepted,
            notes,
            mappings,
            scope,
            receiptOperationId,
            receiver,
            receiptNote,
            container,
            delivery
        )
        mappingLine.value = null
        searchResults.value = emptyList()
    }.onFailure {
        status.value = it.message ?: mappingOnlineText
    }
    busy.value = false
}
