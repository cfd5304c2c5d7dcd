/*
 * Builds the body of a card for one delivery line. The card shows a header, the declared quantity,
 * text fields for the accepted quantity and a note, a mapping section and a mapping-choice button.
 * Both fields read their text from the shared accepted and notes maps, keyed by deliveryLineId.
 * Edits go to handler objects that receive those maps, the receipt state holders, the container
 * and the scope. The mapping section takes the first case that applies: an existing mapping draft,
 * then a preselected suggestion, then a count of suggestions, and otherwise a not-mapped notice.
 */
package com.garnevel.quickreceive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.garnevel.quickreceive.data.ConnectedDeliveryEntity
import com.garnevel.quickreceive.data.ConnectedDeliveryLineEntity
import com.garnevel.quickreceive.data.decodeSuggestions
import com.garnevel.quickreceive.di.AppContainer

import java.util.UUID

import kotlinx.coroutines.CoroutineScope

/** Card body for a single line of a connected delivery. */
@Suppress("ParameterNaming")
internal fun ConnectedLineCardContent(
    line: ConnectedDeliveryLineEntity,
    accepted: SnapshotStateMap<String, String>,
    notes: SnapshotStateMap<String, String>,
    mapping: MappingDraft?,
    mappings: SnapshotStateMap<String, MappingDraft>,
    receiptOperationId: MutableState<UUID>,
    receiver: MutableState<String>,
    receiptNote: MutableState<String>,
    status: MutableState<String>,
    mappingLine: MutableState<ConnectedDeliveryLineEntity?>,
    container: AppContainer,
    delivery: ConnectedDeliveryEntity,
    scope: CoroutineScope,
    mappingOnlineText: String
): @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("${line.sku} - ${line.name}")
            Text(
                stringResource(
                    R.string.connected_declared,
                    line.declaredQuantity,
                    line.unitName
                )
            )
            // A line with no entry in either map reads as empty text, so a line nobody has touched
            // yet shows blank fields instead of failing on a missing key.
            val acceptedValue = accepted[line.deliveryLineId].orEmpty()
            val noteValue = notes[line.deliveryLineId].orEmpty()
            // The handler is cached with line, scope, container and delivery as keys. The maps and
            // state holders passed to it are not keys, so a new AcceptedLineInput is built only
            // when one of those four values changes.
            val onAcceptedChange = remember(
                line,
                scope,
                container,
                delivery
            ) {
                AcceptedLineInput(
                    accepted,
                    line,
                    delivery,
                    notes,
                    mappings,
                    scope,
                    receiptOperationId,
                    receiver,
                    receiptNote,
                    container,
                )
            }
            // The field holds no text of its own. On each recomposition it shows whatever the
            // accepted map holds for this line, and it hands every edit to onAcceptedChange.
            OutlinedTextField(
                value = acceptedValue,
                onValueChange = onAcceptedChange,
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$ConnectedConsignmentScreensKt`.connectedAcceptedLambda,
            )
            // The label is chosen from the raw map entry, which may be null, not from
            // acceptedValue. If connectedReceiptLineIsShort returns true for the declared quantity
            // and that entry, the label becomes the short-reason string; otherwise it asks for
            // evidence.
            @Suppress("SpellCheckingInspection")
            val noteLabel = if (connectedReceiptLineIsShort(
                    line.declaredQuantity,
                    accepted[line.deliveryLineId],
                )
            ) {
                R.string.counter_receive_short_reason
            } else {
                R.string.connected_note_evidence
            }
            // This uses the same keys as the accepted handler. NoteLineInput receives notes first
            // and accepted fourth, the reverse of the order AcceptedLineInput gets them in.
            val onNoteChange = remember(
                line,
                scope,
                container,
                delivery
            ) {
                NoteLineInput(
                    notes,
                    line,
                    delivery,
                    accepted,
                    mappings,
                    scope,
                    receiptOperationId,
                    receiver,
                    receiptNote,
                    container,
                )
            }
            // The label is recomputed on each recomposition from the accepted entry, so it can
            // change while the user edits only the accepted quantity.
            OutlinedTextField(
                value = noteValue,
                onValueChange = onNoteChange,
                modifier = Modifier.fillMaxWidth(),
                label = { ConnectedShortReasonLabel(noteLabel) },
            )
            // decodeSuggestions runs again only when lineKey changes. If suggestionsJson changes
            // while lineKey stays the same, the previously decoded list is still used.
            val suggestions = remember(line.lineKey) { decodeSuggestions(line.suggestionsJson) }
            // This is derived from the cached suggestions with the same key, so it stays tied to
            // the list decoded above.
            val preselected = remember(line.lineKey) { preselectedSuggestion(suggestions) }
            when {
                // An existing draft takes precedence, so any preselected suggestion is neither
                // shown nor offered while a mapping is passed in.
                mapping != null -> {
                    Text(mapping.label)
                    // The update notice appears only when the remembered revision is known and
                    // older than the line's revision. With rememberedRevision 3 and
                    // vendorProductRevision 5 it shows; with equal values, or a null
                    // rememberedRevision, it does not.
                    if (mapping.rememberedRevision != null &&
                        mapping.rememberedRevision < line.vendorProductRevision
                    ) {
                        Text(stringResource(R.string.connected_vendor_update))
                    }
                    // The barcode switch appears only when all three conditions hold: the draft
                    // has a mappingId, the vendor barcode is flagged unregistered, and a barcode
                    // is present.
                    if (mapping.mappingId != null &&
                        line.vendorBarcodeUnregistered &&
                        line.barcode != null
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            // weight(1f) gives the text the remaining width of the row, which
                            // keeps the switch at the right edge.
                            Text(stringResource(R.string.connected_vendor_added_barcode, line.barcode, mapping.label), Modifier.weight(1f))
                            // The switch state comes from the draft. Its handler has mapping among
                            // its keys, so each new draft produces a new VendorBarcodeSwitch,
                            // unlike the text field handlers.
                            Switch(
                                checked = mapping.registerVendorBarcode,
                                onCheckedChange = remember(line, mapping, scope, container, delivery) {
                                    VendorBarcodeSwitch(
                                        mappings,
                                        line,
                                        mapping,
                                        delivery,
                                        accepted,
                                        notes,
                                        scope,
                                        receiptOperationId,
                                        receiver,
                                        receiptNote,
                                        container,
                                    )
                                }
                            )
                        }
                    }
                }

                // This branch is reached only when no draft is passed in. It shows the
                // suggestion's code and name joined by " - ".
                preselected != null -> {
                    Text(
                        stringResource(
                            R.string.connected_suggestion_barcode,
                            "${preselected.code} - ${preselected.name}",
                        )
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The confirm handler also has preselected as a key, so a different
                        // preselected suggestion rebuilds it with that suggestion.
                        Button(
                            onClick = remember(
                                line,
                                preselected,
                                scope,
                                container,
                                delivery
                            ) {
                                PreselectedMappingAction(
                                    mappings,
                                    line,
                                    preselected,
                                    delivery,
                                    accepted,
                                    notes,
                                    scope,
                                    receiptOperationId,
                                    receiver,
                                    receiptNote,
                                    container,
                                )
                            },
                            content = `ComposableSingletons$ConnectedConsignmentScreensKt`.counterReceiveSuggestionConfirmButtonLambda,
                        )
                        // This is the alternative to confirming. OnlineMappingCheckA receives the
                        // mappingLine and status holders. Its keys include status and
                        // mappingOnlineText but not mappingLine.
                        TextButton(
                            onClick = remember(
                                scope,
                                container,
                                line,
                                status,
                                mappingOnlineText
                            ) {
                                OnlineMappingCheckA(
                                    scope,
                                    container,
                                    line,
                                    mappingOnlineText,
                                    mappingLine,
                                    status
                                )
                            },
                            content = `ComposableSingletons$ConnectedConsignmentScreensKt`.connectedSuggestionChangeTextButtonLambda,
                        )
                    }
                }

                // When there are suggestions but none is preselected, only their count is shown,
                // and this branch offers no button of its own.
                suggestions.isNotEmpty() ->
                    Text(
                        stringResource(
                            R.string.connected_suggestions_count,
                            suggestions.size
                        )
                    )

                else -> Text(stringResource(R.string.connected_not_mapped))
            }
            // This button is shown in every case, below the mapping section. It passes the same
            // arguments as the change button, but to OnlineMappingCheckB. MappingChoiceLabel
            // receives the possibly null mapping to pick its label.
            TextButton(
                onClick = remember(scope, container, line, status, mappingOnlineText) {
                    OnlineMappingCheckB(
                        scope,
                        container,
                        line,
                        mappingOnlineText,
                        mappingLine,
                        status
                    )
                }
            ) { MappingChoiceLabel(mapping) }
        }
}
