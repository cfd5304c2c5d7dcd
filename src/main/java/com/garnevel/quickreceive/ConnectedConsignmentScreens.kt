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
        // Each picked image is canonicalized against the open delivery before it is added. A
        // failure leaves the attachment list unchanged and says so.
        onEvidencePicked(scope, selected, attachments, canonicalizer, queueFailed, statusMessage, uri)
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
                        retailProducts.value = container.searchConnectedProducts(query)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        retailProducts.value = emptyList()
                    } finally {
                        isSaving.value = false
                    }
                }
            },
            { product: ConnectedRetailProductDto, registerVendorBarcode: Boolean ->
                mappings[mappingChoiceKey(line)] = MappingDraft(
                    product.productId,
                    null,
                    "${product.code} - ${product.name}",
                    registerVendorBarcode = registerVendorBarcode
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
            { product: ConnectedRetailProductDto, replacedProductCode: String, registerVendorBarcode: Boolean ->
                // Replacing a saved mapping goes through the server now; the new mapping is then
                // kept in the draft.
                selected.value?.let { delivery ->
                    scope.launch {
                        replaceMappingAndPersist(
                            isSaving, container, delivery, line, product, replacedProductCode,
                            registerVendorBarcode, mappings, accepted, notes, scope, receiptOperationId,
                            receiver, receiptNote, selectedLine, retailProducts, mappingOnlineRequired,
                            statusMessage,
                        )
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
                            loadConnectedDeliveries(container, conn, showingCached, refreshed, isSaving, deliveries, statusMessage)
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
                val rows = deliveries.value
                // Rows are keyed by delivery key so item state follows the delivery when the list
                // reloads. A delivery whose receipt is already confirmed shows its state and can't
                // be opened again.
                items(
                    rows.size,
                    key = ConnectedListItemsKey({ it.deliveryKey }, rows),
                    contentType = ConnectedListItemsContentType(ConnectedListItemsNullKey, rows),
                ) { index ->
                    ConnectedDeliveryItem(
                        rows[index], container, scope, deliveries, receiptStates, statusMessage, selected,
                        pendingQuantity, mappings, accepted, notes, attachments, receiptOperationId, lines,
                        collision, receiver, receiptNote,
                    )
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
                val deliveryLines = lines.value
                items(deliveryLines.size, key = ConnectedListItemsKey({ it.lineKey }, deliveryLines)) { index ->
                    ConnectedDeliveryLineItem(
                        deliveryLines[index], delivery, mappings, accepted, notes, statusMessage, selectedLine,
                        container, scope, receiptOperationId, receiver, receiptNote, mappingOnlineRequired,
                    )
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
                    // Lines are checked as the receipt is built; the first problem is shown as
                    // the status and nothing is queued.
                    postReceipt(
                        delivery, scope, receiptOperationId, isSaving, collision, accepted, notes, mappings,
                        quantityRequired, quantityNegative, mappingRequired, shortReasonRequired, attachments,
                        container, receiver, receiverRequired, lines, receiptNote, refreshed, waitingSync,
                        selected, statusMessage, deliveries, receiptStates, pendingQuantity, queueFailed,
                        container.stockOps.session.employee.value?.employeeId,
                    )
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
                        // The refused receipt is dropped and sent again without registering the
                        // colliding barcode, under a fresh operation id.
                        scope.launch {
                            retryRefusedReceipt(
                                queueFailed, mappings, activeCollision, delivery, container, statusMessage, lines,
                                receiptOperationId, accepted, notes, scope, receiver, receiptNote, collision,
                                isSaving, quantityRequired, quantityNegative, mappingRequired, shortReasonRequired,
                                attachments, receiverRequired, refreshed, waitingSync, selected, deliveries,
                                receiptStates, pendingQuantity,
                            )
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
