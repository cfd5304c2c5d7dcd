package com.garnevel.quickreceive

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garnevel.core.stockops.ConnectedConsignmentConnectionDto
import com.garnevel.core.stockops.ConnectedProductDraftDto
import com.garnevel.core.stockops.ConnectedReceiptEvidenceDto
import com.garnevel.core.stockops.ConnectedRetailProductDto
import com.garnevel.core.stockops.ConnectedSuggestedProductDto
import com.garnevel.core.stockops.Uuid7
import com.garnevel.quickreceive.data.ConnectedDeliveryEntity
import com.garnevel.quickreceive.data.ConnectedDeliveryLineEntity
import com.garnevel.quickreceive.data.ConnectedReceiptEntity
import com.garnevel.quickreceive.data.decodeSuggestions
import com.garnevel.quickreceive.di.AppContainer
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// Only a single suggestion that matched on the barcode is confident enough to be preselected.
fun preselectedSuggestion(
    suggestions: List<ConnectedSuggestedProductDto>
): ConnectedSuggestedProductDto? =
    suggestions.singleOrNull()?.takeIf { it.matchedOn == "Barcode" }

/**
 * Shows the connected deliveries list, one delivery's receipt form, or the product mapping screen
 * for one line. It queues confirmed receipts through the container.
 */
@Composable
fun ConnectedConsignmentScreens(
    container: AppContainer,
    onClose: () -> Unit,
    initialDeliveryId: UUID? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val connections = remember { mutableStateOf<List<ConnectedConsignmentConnectionDto>>(emptyList()) }
    val deliveries = remember { mutableStateOf<List<ConnectedDeliveryEntity>>(emptyList()) }
    val receiptStates = remember { mutableStateOf<Map<String, ConnectedReceiptEntity>>(emptyMap()) }
    val selected = remember { mutableStateOf<ConnectedDeliveryEntity?>(null) }
    val lines = remember { mutableStateOf<List<ConnectedDeliveryLineEntity>>(emptyList()) }
    val accepted = remember { mutableStateMapOf<String, String>() }
    val notes = remember { mutableStateMapOf<String, String>() }
    val mappings = remember { mutableStateMapOf<String, MappingDraft>() }
    val attachments = remember { mutableStateListOf<ConnectedReceiptEvidenceDto>() }
    val pendingQuantity = remember { mutableStateOf(BigDecimal.ZERO) }
    val selectedLine = remember { mutableStateOf<ConnectedDeliveryLineEntity?>(null) }
    val retailProducts = remember { mutableStateOf<List<ConnectedRetailProductDto>>(emptyList()) }
    val receiver = remember { mutableStateOf("") }
    val receiptNote = remember { mutableStateOf("") }
    // One operation id is kept for the open receipt. It is reused across failed confirms and
    // collision resubmits, and replaced only after a confirm returns no conflict.
    val receiptOperationId = remember { mutableStateOf(Uuid7.next()) }
    val canonicalizer = remember(context) { ConnectedEvidenceCanonicalizer(context) }
    val cachedOffline = stringResource(R.string.connected_cached_offline)
    val showingCached = stringResource(R.string.connected_showing_cached)
    val refreshed = stringResource(R.string.connected_refreshed)
    val receiverRequired = stringResource(R.string.connected_receiver_required)
    val quantityRequired = stringResource(R.string.connected_quantity_required)
    val quantityNegative = stringResource(R.string.connected_quantity_negative)
    val mappingRequired = stringResource(R.string.connected_mapping_required)
    val shortReasonRequired = stringResource(R.string.counter_receive_short_reason_required)
    val waitingSync = stringResource(R.string.connected_waiting_sync)
    val queueFailed = stringResource(R.string.connected_queue_failed)
    val mappingOnlineRequired = stringResource(R.string.connected_mapping_online_required)
    val confirmDescription = stringResource(R.string.connected_confirm_description)
    val evidenceReadFailed = stringResource(R.string.connected_evidence_read_failed)
    val evidenceSize = stringResource(R.string.connected_evidence_size)
    // The initial message is the cached-offline text. The state is rebuilt if that resource string
    // changes.
    val statusMessage = remember(cachedOffline) { mutableStateOf(cachedOffline) }
    val collision = remember { mutableStateOf<ConnectedCollision?>(null) }
    val isSaving = remember { mutableStateOf(false) }

    // Nothing happens when the picker is cancelled (null uri) or no delivery is open. The delivery
    // is captured when the result arrives.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val delivery = selected.value
        if (uri != null && delivery != null) {
            scope.launch {
                try {
                    // Each picked image is canonicalized against the open delivery before it is
                    // added. A failure leaves the attachment list unchanged.
                    attachments += canonicalizer.canonicalize(uri, delivery)
                } catch (error: CancellationException) {
                    // Rethrow cancellation so that leaving the screen stops this coroutine instead
                    // of showing a failure message. The same pattern appears in every launch block
                    // here.
                    throw error
                } catch (_: Exception) {
                    statusMessage.value = queueFailed
                }
            }
        }
    }

    // Runs once when the screen enters composition. It loads cached deliveries, receipt states and
    // connections before the optional initial delivery is opened.
    LaunchedEffect(Unit) {
        deliveries.value = container.allReceivableConnectedDeliveries()
        // Receipt states are keyed by account, connection and delivery, matching the lookup made
        // for each list row.
        receiptStates.value = container.connectedReceiptStates().associateBy {
            connectedReceiptStateKey(it.accountNo, it.connectionId, it.deliveryId)
        }
        connections.value = container.connectedConnections()
        // Open the requested delivery once the list has loaded.
        initialDeliveryId?.let { target ->
            deliveries.value.firstOrNull { it.deliveryId == target.toString() }?.let {
                openDelivery(container, accepted, notes, mappings, attachments, selected, receiptOperationId, lines, collision, pendingQuantity, receiver, receiptNote, it)
            }
        }
    }

    // Back does nothing while saving. Otherwise it unwinds one level at a time: mapping screen,
    // then delivery, then closing the screen.
    BackHandler {
        if (!isSaving.value) {
            when {
                selectedLine.value != null -> {
                    selectedLine.value = null
                    retailProducts.value = emptyList()
                }
                selected.value != null -> {
                    selected.value = null
                    collision.value = null
                }
                else -> onClose()
            }
        }
    }

    // While a line is being mapped, the mapping screen replaces the whole screen. The return below
    // keeps the delivery view from composing.
    if (selectedLine.value != null) {
        // The state is read again here because its value cannot be smart-cast from the null check
        // above.
        val line = requireNotNull(selectedLine.value)
        val draft = mappings[mappingChoiceKey(line)]
        // Suggestions are decoded once per line key rather than on every recomposition.
        val suggestions = remember(line.lineKey) { decodeSuggestions(line.suggestionsJson) }
        ProductMappingScreen(
            line.name,
            line.sku,
            line.barcode,
            line.sellingPrice?.let(::BigDecimal),
            suggestions,
            retailProducts.value,
            { query: String ->
                scope.launch {
                    // Searching sets the saving flag so back is ignored until results arrive. A
                    // failed search shows no results.
                    isSaving.value = true
                    try {
                        retailProducts.value = container.searchConnectedRetailProducts(query)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        retailProducts.value = emptyList()
                    } finally {
                        isSaving.value = false
                    }
                }
            },
            { product: ConnectedRetailProductDto, createBecauseNoMatch: Boolean ->
                mappings[mappingChoiceKey(line)] = MappingDraft(
                    product.productId,
                    null,
                    "${product.code} - ${product.name}",
                    createBecauseNoMatch = createBecauseNoMatch
                )
                // The draft is persisted right after choosing a product so the mapping survives
                // leaving the screen. Nothing is persisted when no delivery is open.
                selected.value?.let { delivery ->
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
                }
                selectedLine.value = null
                retailProducts.value = emptyList()
            },
            { draftDto: ConnectedProductDraftDto ->
                mappings[mappingChoiceKey(line)] = MappingDraft(
                    null,
                    null,
                    "${draftDto.code} - ${draftDto.name}",
                    draftDto,
                    null
                )
                selected.value?.let { delivery ->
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
                }
                selectedLine.value = null
                retailProducts.value = emptyList()
            },
            {
                selectedLine.value = null
                retailProducts.value = emptyList()
            },
            draft?.mappingId != null,
            { product: ConnectedRetailProductDto, variantId: String, createBecauseNoMatch: Boolean ->
                scope.launch {
                    isSaving.value = true
                    try {
                        // Mapping to a catalogue variant needs the live catalogue.
                        if (!container.isOnline) {
                            statusMessage.value = mappingOnlineRequired
                            return@launch
                        }
                        mappings[mappingChoiceKey(line)] = MappingDraft(
                            product.productId,
                            variantId,
                            "${product.code} - ${product.name}",
                            createBecauseNoMatch = createBecauseNoMatch
                        )
                        selected.value?.let { delivery ->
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
                        }
                        selectedLine.value = null
                        retailProducts.value = emptyList()
                    } finally {
                        isSaving.value = false
                    }
                }
            },
            { sink -> container.hardwareScanSink = sink }
        )
        return
    }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(
                text = selected.value?.displayName ?: stringResource(R.string.connected_title)
            )
            // On the list this button closes the screen, and in a delivery it returns to the list.
            // Like back, it is disabled while saving.
            TextButton(
                onClick = {
                    if (selected.value == null) {
                        onClose()
                    } else {
                        selected.value = null
                        collision.value = null
                    }
                },
                enabled = !isSaving.value
            ) {
                Text(
                    if (selected.value == null) {
                        stringResource(R.string.connected_legacy_receive)
                    } else {
                        stringResource(R.string.connected_back)
                    }
                )
            }
        }
        val current = selected.value
        if (current == null) {
            Text(stringResource(R.string.connected_intro))
            // Each connection gets its own refresh button. A failed refresh keeps the cached
            // deliveries and says so.
            connections.value.forEach { conn ->
                Button(
                    onClick = {
                        scope.launch {
                            isSaving.value = true
                            try {
                                deliveries.value = container.refreshConnectedDeliveries(conn)
                                statusMessage.value = refreshed
                            } catch (error: CancellationException) {
                                throw error
                            } catch (_: Exception) {
                                statusMessage.value = showingCached
                            } finally {
                                isSaving.value = false
                            }
                        }
                    },
                    Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.connected_refresh_vendor, conn.vendorName))
                }
            }
            if (isSaving.value) CircularProgressIndicator()
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by delivery key so item state follows the delivery when the list
                // reloads.
                items(deliveries.value, key = { it.deliveryKey }) { delivery ->
                    val cachedReceiptState = receiptStates.value[
                        connectedReceiptStateKey(
                            delivery.accountNo,
                            delivery.connectionId.toString(),
                            delivery.deliveryId
                        )
                    ]
                    Button(
                        onClick = {
                            scope.launch {
                                openDelivery(container, accepted, notes, mappings, attachments, selected, receiptOperationId, lines, collision, pendingQuantity, receiver, receiptNote, delivery)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = cachedReceiptState == null
                    ) {
                        Text(delivery.displayName)
                    }
                }
            }
            Text(statusMessage.value)
        } else {
            val delivery = current
            val receiverDescription = stringResource(R.string.connected_receiver_description)
            // Every keystroke in these fields persists the draft. A half-typed receipt is kept as
            // it is typed.
            OutlinedTextField(
                value = receiver.value,
                onValueChange = {
                    receiver.value = it
                    persistDraft(accepted, notes, mappings, scope, receiptOperationId, receiver, receiptNote, container, delivery)
                },
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = receiverDescription },
                label = { Text(stringResource(R.string.connected_receiver)) }
            )
            OutlinedTextField(
                value = receiptNote.value,
                onValueChange = {
                    receiptNote.value = it
                    persistDraft(accepted, notes, mappings, scope, receiptOperationId, receiver, receiptNote, container, delivery)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.connected_receipt_note)) }
            )
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(lines.value, key = { it.lineKey }) { line ->
                    val draft = mappings[mappingChoiceKey(line)]
                    Card(Modifier.fillMaxWidth()) {
                        Column(
                            Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Text(line.name, style = MaterialTheme.typography.titleSmall)
                            Text(
                                if (draft == null) {
                                    line.sku
                                } else {
                                    stringResource(R.string.connected_ready_match, draft.displayName)
                                },
                                style = MaterialTheme.typography.labelSmall
                            )
                            OutlinedButton(
                                onClick = {
                                    if (container.isOnline) {
                                        selectedLine.value = line
                                    } else {
                                        statusMessage.value = mappingOnlineRequired
                                    }
                                }
                            ) {
                                Text(if (draft == null) "Map product" else "Remap product")
                            }
                            OutlinedTextField(
                                value = accepted[line.lineKey].orEmpty(),
                                onValueChange = {
                                    accepted[line.lineKey] = it
                                    persistDraft(accepted, notes, mappings, scope, receiptOperationId, receiver, receiptNote, container, delivery)
                                },
                                label = { Text(stringResource(R.string.stock_on_hand)) },
                                modifier = Modifier.fillMaxWidth()
                            )
                            OutlinedTextField(
                                value = notes[line.lineKey].orEmpty(),
                                onValueChange = {
                                    notes[line.lineKey] = it
                                    persistDraft(accepted, notes, mappings, scope, receiptOperationId, receiver, receiptNote, container, delivery)
                                },
                                label = { Text(stringResource(R.string.short_reason)) },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            }
            HorizontalDivider()
            // The pending quantity is reset to zero after a successful confirm.
            Text(
                stringResource(R.string.connected_pending_stock, pendingQuantity.value.toPlainString())
            )
            // Only image content is offered by the picker.
            TextButton(onClick = { launcher.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.connected_add_evidence, attachments.size))
            }
            Button(
                onClick = {
                    val currentLines = lines.value
                    val validationError = when {
                        receiver.value.isBlank() -> receiverRequired
                        // This rejects any line with a missing or unparsable value first. The `!!`
                        // in the following checks therefore only reaches text that parses.
                        currentLines.any { accepted[it.lineKey]?.toBigDecimalOrNull() == null } -> quantityRequired
                        currentLines.any { accepted[it.lineKey]!!.toBigDecimal().signum() < 0 } -> quantityNegative
                        currentLines.any { mappings[mappingChoiceKey(it)] == null } -> mappingRequired
                        currentLines.any {
                            // A short reason is needed only when less was accepted than delivered.
                            // For example, delivered 12 with accepted "10" and a blank note gives
                            // shortReasonRequired, while "12" or "13" needs no note. The delivered
                            // quantity is read through its text form before the decimal
                            // comparison.
                            accepted[it.lineKey]!!.toBigDecimal() < BigDecimal(it.deliveredQuantity.toString()) &&
                                notes[it.lineKey].isNullOrBlank()
                        } -> shortReasonRequired
                        else -> null
                    }
                    if (validationError != null) {
                        statusMessage.value = validationError
                    } else {
                        scope.launch {
                            isSaving.value = true
                            try {
                                // The maps and list are passed as copies, so edits made while this
                                // call is suspended do not change what is submitted.
                                val conflict = container.confirmConnectedDelivery(
                                    delivery,
                                    currentLines,
                                    accepted.toMap(),
                                    notes.toMap(),
                                    mappings.toMap(),
                                    attachments.toList(),
                                    receiver.value,
                                    receiptNote.value,
                                    receiptOperationId.value
                                )
                                // A conflict keeps the delivery open and shows the resolve button
                                // below. The operation id stays the same so the resubmit refers to
                                // the same receipt.
                                if (conflict != null) {
                                    collision.value = conflict
                                } else {
                                    // A fresh id after success keeps the next receipt from reusing
                                    // the one just queued.
                                    receiptOperationId.value = Uuid7.next()
                                    selected.value = null
                                    pendingQuantity.value = BigDecimal.ZERO
                                    // Reloading receipt states disables the button of the delivery
                                    // just confirmed in the list.
                                    deliveries.value = container.allReceivableConnectedDeliveries()
                                    receiptStates.value = container.connectedReceiptStates().associateBy {
                                        connectedReceiptStateKey(it.accountNo, it.connectionId, it.deliveryId)
                                    }
                                    statusMessage.value = waitingSync
                                }
                            } catch (error: CancellationException) {
                                throw error
                            } catch (_: Exception) {
                                statusMessage.value = queueFailed
                            } finally {
                                isSaving.value = false
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(56.dp).semantics { contentDescription = confirmDescription },
                enabled = !isSaving.value
            ) {
                Text(
                    if (isSaving.value) {
                        stringResource(R.string.connected_saving)
                    } else {
                        stringResource(R.string.connected_confirm)
                    }
                )
            }
            Text(statusMessage.value)
            val activeCollision = collision.value
            if (activeCollision != null) {
                Button(
                    onClick = {
                        val currentLines = lines.value
                        val validationError = when {
                            // The same validation runs again because fields can still be edited
                            // after the collision is shown.
                            receiver.value.isBlank() -> receiverRequired
                            currentLines.any { accepted[it.lineKey]?.toBigDecimalOrNull() == null } -> quantityRequired
                            currentLines.any { accepted[it.lineKey]!!.toBigDecimal().signum() < 0 } -> quantityNegative
                            currentLines.any { mappings[mappingChoiceKey(it)] == null } -> mappingRequired
                            currentLines.any {
                                accepted[it.lineKey]!!.toBigDecimal() < BigDecimal(it.deliveredQuantity.toString()) &&
                                    notes[it.lineKey].isNullOrBlank()
                            } -> shortReasonRequired
                            else -> null
                        }
                        if (validationError != null) {
                            statusMessage.value = validationError
                        } else {
                            scope.launch {
                                isSaving.value = true
                                try {
                                    // Resubmit with the reviewed collision so the stock figures are accepted.
                                    val conflict = container.confirmConnectedDelivery(
                                        delivery,
                                        currentLines,
                                        accepted.toMap(),
                                        notes.toMap(),
                                        mappings.toMap(),
                                        attachments.toList(),
                                        receiver.value,
                                        receiptNote.value,
                                        receiptOperationId.value,
                                        activeCollision
                                    )
                                    if (conflict != null) {
                                        collision.value = conflict
                                    } else {
                                        // On success the collision is cleared along with the rest
                                        // of the receipt state.
                                        collision.value = null
                                        receiptOperationId.value = Uuid7.next()
                                        selected.value = null
                                        pendingQuantity.value = BigDecimal.ZERO
                                        deliveries.value = container.allReceivableConnectedDeliveries()
                                        receiptStates.value = container.connectedReceiptStates().associateBy {
                                            connectedReceiptStateKey(it.accountNo, it.connectionId, it.deliveryId)
                                        }
                                        statusMessage.value = waitingSync
                                    }
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (_: Exception) {
                                    statusMessage.value = queueFailed
                                } finally {
                                    isSaving.value = false
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.connected_resolve_collision))
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}
