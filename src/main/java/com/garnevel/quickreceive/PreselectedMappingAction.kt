/*
 * Applies a preselected suggested product as the mapping choice for a delivery line, then saves
 * the draft. On invoke it stores a MappingDraft under the line's mapping key in the shared
 * mappings map, holding the product id, a null second field and a display label. It then passes
 * that same map, together with the accepted, notes and receipt states, to persistDraft.
 */
package com.garnevel.quickreceive

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garnevel.core.stockops.ConnectedSuggestedProductDto
import com.garnevel.quickreceive.data.ConnectedDeliveryEntity
import com.garnevel.quickreceive.data.ConnectedDeliveryLineEntity
import com.garnevel.quickreceive.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

internal class PreselectedMappingAction(
    private val mappings: SnapshotStateMap<String, MappingDraft>,
    private val line: ConnectedDeliveryLineEntity,
    private val preselected: ConnectedSuggestedProductDto,
    private val delivery: ConnectedDeliveryEntity,
    private val accepted: SnapshotStateMap<String, String>,
    private val notes: SnapshotStateMap<String, String>,
    private val scope: CoroutineScope,
    private val receiptOperationId: MutableState<UUID>,
    private val receiver: MutableState<String>,
    private val receiptNote: MutableState<String>,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        // Assigning to the key replaces any earlier choice for this line; code "A1" and name
        // "Bolt" give the label "A1 - Bolt".
        mappings[mappingChoiceKey(line)] = MappingDraft(
            preselected.productId,
            null,
            "${preselected.code} - ${preselected.name}"
        )
        // Runs after the map write, so the mappings passed here already hold the new draft.
        persistDraft(
            delivery = delivery,
            accepted = accepted,
            notes = notes,
            mappings = mappings,
            container = container,
            scope = scope,
            receiptOperationId = receiptOperationId,
            receiver = receiver,
            receiptNote = receiptNote
        )
    }
}
