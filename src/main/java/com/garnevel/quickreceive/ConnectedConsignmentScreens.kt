/*
 * Runs the connected consignment receiving flow in Compose: a list of receivable vendor
 * deliveries, a receipt form for one delivery, and a product-mapping screen for one line.
 * ConnectedConsignmentScreens keeps all state in remembered holders and passes them to top-level
 * functions that read and write them. openDelivery fills the form state, persistDraft saves it as
 * JSON after each edit, and postReceipt validates it through buildConnectedReceiptLineSubmissions
 * before queueing it through the container. Drafts round-trip through encodeConnectedReceiptDraft
 * and decodeConnectedReceiptDraft, so both must agree on key names.
 */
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
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garnevel.core.stockops.ConnectedReceiptLineSubmitDto
import com.garnevel.core.stockops.ConnectedReceiptSubmitRequest
import com.garnevel.quickreceive.data.ConnectedProductMappingEntity
import com.garnevel.quickreceive.di.ConnectedReceiptRejectedException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Only a single suggestion that matched on the barcode is confident enough to be preselected.
fun preselectedSuggestion(
    suggestions: List<ConnectedSuggestedProductDto>
): ConnectedSuggestedProductDto? =
    suggestions.singleOrNull()?.takeIf { it.matchedOn == "Barcode" }

/**
 * Shows one of three views, chosen on each recomposition. If a line is selected, the mapping
 * screen is shown. If no delivery is selected, the delivery list is shown. Otherwise the receipt
 * form for the selected delivery is shown. onClose leaves the screen. initialDeliveryId, when
 * given, opens that delivery once the first load finishes.
 */
@Composable
fun ConnectedConsignmentScreens(
    container: AppContainer,
    onClose: () -> Unit,
    initialDeliveryId: UUID? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Connections are loaded once on entry; the list view shows one refresh button for each.
    val connections = remember { mutableStateOf<List<ConnectedConsignmentConnectionDto>>(emptyList()) }
    val deliveries = remember { mutableStateOf<List<ConnectedDeliveryEntity>>(emptyList()) }
    // Receipt states are keyed by connectedReceiptStateKey, so each delivery row can find its own
    // receipt.
    val receiptStates = remember { mutableStateOf<Map<String, ConnectedReceiptEntity>>(emptyMap()) }
    val selected = remember { mutableStateOf<ConnectedDeliveryEntity?>(null) }
    val lines = remember { mutableStateOf<List<ConnectedDeliveryLineEntity>>(emptyList()) }
    // Accepted quantities are kept as raw decimal text, keyed by deliveryLineId. They are parsed
    // only when the receipt is built.
    val accepted = remember { mutableStateMapOf<String, String>() }
    // Short-line reasons, keyed by deliveryLineId like accepted.
    val notes = remember { mutableStateMapOf<String, String>() }
    // Keyed by vendorProductId through mappingChoiceKey, so all lines for the same vendor product
    // share one mapping choice.
    val mappings = remember { mutableStateMapOf<String, MappingDraft>() }
    val attachments = remember { mutableStateListOf<ConnectedReceiptEvidenceDto>() }
    // Sum of the accepted quantities already pending in stock for the open delivery. openDelivery
    // and loadCached recompute it.
    val pendingQuantity = remember { mutableStateOf(BigDecimal.ZERO) }
    val selectedLine = remember { mutableStateOf<ConnectedDeliveryLineEntity?>(null) }
    val retailProducts = remember { mutableStateOf<List<ConnectedRetailProductDto>>(emptyList()) }
    val receiver = remember { mutableStateOf("") }
    val receiptNote = remember { mutableStateOf("") }
    // Identifies the receipt on submission. openDelivery replaces it, and a restored draft can
    // replace it again.
    val receiptOperationId = remember { mutableStateOf(Uuid7.next()) }
    // Rebuilt only when the context changes, so one instance serves every pick made in this
    // composition.
    val canonicalizer = remember(context) { ConnectedEvidenceCanonicalizer(context) }
    // Strings are resolved here because coroutines and the plain helper functions below can't call
    // stringResource.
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
    // Keyed on the resolved text, so a configuration change that changes that string resets the
    // status to it.
    val statusMessage = remember(cachedOffline) { mutableStateOf(cachedOffline) }
    // Non-null only after a BarcodeCollision rejection of the delivery that is still open. It
    // drives the "receive without registering" button.
    val collision = remember { mutableStateOf<ConnectedCollision?>(null) }
    // While true, the confirm and close buttons are disabled and back presses are ignored.
    val isSaving = remember { mutableStateOf(false) }

    // GetContent hands back a null uri when the user cancels. onEvidencePicked then does nothing.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        // Each picked image is canonicalized against the open delivery before it is added. A
        // failure leaves the attachment list unchanged and says so.
        onEvidencePicked(scope, selected, attachments, canonicalizer, queueFailed, statusMessage, uri)
    }

    // Keyed on Unit, so it runs once each time this composable enters composition. It reads the
    // cache before opening any requested delivery.
    LaunchedEffect(Unit) {
        deliveries.value = container.allReceivableConnectedDeliveries()
        // The same key function is used by connectedReceiptForDelivery, so the lookups match.
        receiptStates.value = container.connectedReceiptStates().associateBy {
            connectedReceiptStateKey(it.accountNo, it.connectionId, it.deliveryId)
        }
        connections.value = container.connectedConnections()
        // Open the requested delivery once the list has loaded.
        initialDeliveryId?.let { target ->
            // A delivery handed over by Counter Receive is not cached yet: the connections are refreshed first.
            if (deliveries.value.none { it.deliveryId == target.toString() }) {
                // Which connection owns the target is unknown, so every connection is refreshed in
                // turn before the cache is read again.
                connections.value.forEach { container.refreshConnectedDeliveries(it.connectionId) }
                deliveries.value = container.allReceivableConnectedDeliveries()
            }
            // If the delivery is still absent after the refresh, nothing opens and the list stays
            // visible.
            deliveries.value.firstOrNull { it.deliveryId == target.toString() }?.let {
                openDelivery(container, accepted, notes, mappings, attachments, selected, receiptOperationId, lines, collision, pendingQuantity, receiver, receiptNote, it)
            }
        }
    }

    // Delegates to onBack, which walks back one level at a time and is blocked while saving.
    BackHandler {
        onBack(onClose, isSaving, selectedLine, retailProducts, selected, collision)
    }

    // The mapping screen replaces the whole view while a line is selected.
    if (selectedLine.value != null) {
        // The state is read again here so the value used below is non-null.
        val line = requireNotNull(selectedLine.value)
        // Looked up by vendor product id, so a line shows the choice made for any line with the
        // same vendor product.
        val draft = mappings[mappingChoiceKey(line)]
        // Decoded once per lineKey, not on every recomposition.
        val suggestions = remember(line.lineKey) { decodeSuggestions(line.suggestionsJson) }
        // Arguments in order are: line details, suggestions, current search results, search,
        // choose existing product, create new product, cancel, whether a saved mapping exists,
        // replace saved mapping, and hardware scan sink registration.
        ProductMappingScreen(
            line.name,
            line.sku,
            line.barcode,
            line.sellingPrice?.let(::BigDecimal),
            suggestions,
            retailProducts.value,
            { query: String ->
                searchProducts(scope, query) { ConnectedProductSearch(container, it, isSaving, retailProducts)(this) }
            },
            { product: ConnectedRetailProductDto, registerVendorBarcode: Boolean ->
                mappings[mappingChoiceKey(line)] = MappingDraft(
                    product.productId,
                    null,
                    "${product.code} - ${product.name}",
                    registerVendorBarcode = registerVendorBarcode
                )
                // The map is updated before persisting, so the saved draft already holds the new
                // choice.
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
                // Clearing the line returns to the receipt form, and the search results are
                // dropped with it.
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
                // Same persist step as for an existing product, now with the new-product draft in
                // the map.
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
                // Closing the mapping screen the same way as after choosing an existing product.
                selectedLine.value = null
                retailProducts.value = emptyList()
            },
            {
                // Cancel changes no mapping and saves nothing.
                selectedLine.value = null
                retailProducts.value = emptyList()
            },
            draft?.mappingId != null,
            { product: ConnectedRetailProductDto, replacedProductCode: String, registerVendorBarcode: Boolean ->
                // Replacing a saved mapping goes through the server now; the new mapping is then
                // kept in the draft.
                selected.value?.let { delivery ->
                    scope.launch {
                        // Runs in its own coroutine on the screen scope. The draft and selection
                        // are updated by that function, not here.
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
        // Stops here so neither the list nor the form is composed under the mapping screen.
        return
    }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Header row with the delivery name or the screen title, and the close/back button.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(
                text = selected.value?.displayName ?: stringResource(R.string.connected_title)
            )
            // Disabled while saving so the form can't be closed mid-post.
            TextButton(
                onClick = { closeDelivery(onClose, selected, collision) },
                enabled = !isSaving.value
            ) {
                // With no delivery open the button leaves the screen, so it is labelled as the
                // legacy receive path.
                Text(
                    if (selected.value == null) {
                        stringResource(R.string.connected_legacy_receive)
                    } else {
                        stringResource(R.string.connected_back)
                    }
                )
            }
        }
        // Read once so both branches below see the same selection during this composition.
        val current = selected.value
        if (current == null) {
            Text(stringResource(R.string.connected_intro))
            // One refresh button per linked connection, labelled with its vendor.
            connections.value.forEach { conn ->
                Button(
                    onClick = {
                        scope.launch {
                            // Runs on the screen scope, so a refresh continues across
                            // recompositions.
                            loadConnectedDeliveries(container, conn, showingCached, refreshed, isSaving, deliveries, statusMessage)
                        }
                    },
                    Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.connected_refresh_vendor, conn.vendorName))
                }
            }
            // The spinner shows during any busy phase, including a vendor refresh.
            if (isSaving.value) CircularProgressIndicator()
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One list reference is used by the key, content type and item lambdas, so index
                // lookups agree.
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
            // Last status text, such as cached, refreshed or an error message.
            Text(statusMessage.value)
        } else {
            // A stable local for the callbacks below, which outlive this composition.
            val delivery = current
            val receiverDescription = stringResource(R.string.connected_receiver_description)
            // Every keystroke saves the whole draft, so leaving the screen keeps the typed
            // receiver.
            OutlinedTextField(
                value = receiver.value,
                onValueChange = {
                    receiver.value = it
                    persistDraft(accepted, notes, mappings, scope, receiptOperationId, receiver, receiptNote, container, delivery)
                },
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = receiverDescription },
                label = `ComposableSingletons$ConnectedConsignmentScreensKt`.connectedReceivedByLambda
            )
            // Receipt note field. It is saved on each change the same way as the receiver.
            OutlinedTextField(
                value = receiptNote.value,
                onValueChange = {
                    receiptNote.value = it
                    persistDraft(accepted, notes, mappings, scope, receiptOperationId, receiver, receiptNote, container, delivery)
                },
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$ConnectedConsignmentScreensKt`.connectedReceiptNoteLambda
            )
            // weight(1f) gives the lines list the leftover height, so the controls below it stay
            // on screen.
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val deliveryLines = lines.value
                // Keyed by lineKey so each row keeps its own state when lines reload.
                items(deliveryLines.size, key = ConnectedListItemsKey({ it.lineKey }, deliveryLines)) { index ->
                    ConnectedDeliveryLineItem(
                        deliveryLines[index], delivery, mappings, accepted, notes, statusMessage, selectedLine,
                        container, scope, receiptOperationId, receiver, receiptNote, mappingOnlineRequired,
                    )
                }
            }
            HorizontalDivider()
            // toPlainString avoids exponent notation. For example, a sum of 1E+1 is shown as "10".
            Text(
                stringResource(R.string.connected_pending_stock, pendingQuantity.value.toPlainString())
            )
            // The picker offers any image. The canonicalizer handles the result per delivery.
            TextButton(onClick = { launcher.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
                // The label shows how many evidence items are attached so far.
                Text(stringResource(R.string.connected_add_evidence, attachments.size))
            }
            // The receipt is posted for the delivery captured in this composition, not whatever is
            // selected when the coroutine runs.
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
                // Label switches to the saving text while a post is in progress.
                Text(
                    if (isSaving.value) {
                        stringResource(R.string.connected_saving)
                    } else {
                        stringResource(R.string.connected_confirm)
                    }
                )
            }
            // Status is repeated under the confirm button, where validation errors from posting
            // appear.
            Text(statusMessage.value)
            // Captured as a local so the click lambda holds the collision that was on screen.
            val activeCollision = collision.value
            if (activeCollision != null) {
                // Only shown after a BarcodeCollision rejection of this delivery.
                Button(
                    onClick = {
                        // The refused receipt is dropped and sent again without registering the
                        // colliding barcode, under a fresh operation id.
                        scope.launch {
                            // Passes the whole form state so the resend is built and validated the
                            // same way as postReceipt.
                            retryRefusedReceipt(
                                queueFailed, mappings, activeCollision, delivery, container, statusMessage, lines,
                                receiptOperationId, accepted, notes, scope, receiver, receiptNote, collision,
                                isSaving, quantityRequired, quantityNegative, mappingRequired, shortReasonRequired,
                                attachments, receiverRequired, refreshed, waitingSync, selected, deliveries,
                                receiptStates, pendingQuantity,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = `ComposableSingletons$ConnectedConsignmentScreensKt`.connectedReceiveWithoutRegisteringButtonLambda,
                )
            }
            // Small gap at the end of the form.
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * One-line accessors that read or write a state holder's value.
 */
private fun readConnections(state: MutableState<List<ConnectedConsignmentConnectionDto>>): List<ConnectedConsignmentConnectionDto> = state.value
private fun readDeliveries(state: MutableState<List<ConnectedDeliveryEntity>>): List<ConnectedDeliveryEntity> = state.value
private fun readReceiptsByKey(state: MutableState<Map<String, ConnectedReceiptEntity>>): Map<String, ConnectedReceiptEntity> = state.value
private fun readSelectedDelivery(state: MutableState<ConnectedDeliveryEntity?>): ConnectedDeliveryEntity? = state.value
private fun readDeliveryLines(state: MutableState<List<ConnectedDeliveryLineEntity>>): List<ConnectedDeliveryLineEntity> = state.value
private fun readAmount(state: MutableState<BigDecimal>): BigDecimal = state.value
private fun readSelectedLine(state: MutableState<ConnectedDeliveryLineEntity?>): ConnectedDeliveryLineEntity? = state.value
private fun readProducts(state: MutableState<List<ConnectedRetailProductDto>>): List<ConnectedRetailProductDto> = state.value
private fun readFirstText(state: MutableState<String>): String = state.value
private fun readSecondText(state: MutableState<String>): String = state.value
private fun readUuid(state: MutableState<UUID>): UUID = state.value
private fun readText(state: MutableState<String>): String = state.value
private fun readCollision(state: MutableState<ConnectedCollision>): ConnectedCollision = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
// Attaches a picked file to the selected delivery; does nothing when no delivery is selected or picking was cancelled.
internal fun onEvidencePicked(
    scope: CoroutineScope,
    selectedDelivery: MutableState<ConnectedDeliveryEntity?>,
    attachments: SnapshotStateList<ConnectedReceiptEvidenceDto>,
    canonicalizer: ConnectedEvidenceCanonicalizer,
    queueFailedText: String,
    status: MutableState<String>,
    uri: Uri?
) {
    // The delivery is captured now, so the evidence belongs to the delivery that was open when the
    // picker returned.
    val delivery = readSelectedDelivery(selectedDelivery) ?: return
    // Canonicalizing runs off the click, on the screen scope.
    if (uri != null) scope.launch { queueEvidence(attachments, canonicalizer, uri, delivery, queueFailedText, status) }
}
// Encodes the current receipt inputs and saves them in the background as the delivery's draft.
internal fun persistDraft(
    accepted: SnapshotStateMap<String, String>,
    notes: SnapshotStateMap<String, String>,
    mappings: SnapshotStateMap<String, MappingDraft>,
    scope: CoroutineScope,
    receiptOperationId: MutableState<UUID>,
    receiver: MutableState<String>,
    receiptNote: MutableState<String>,
    container: AppContainer,
    delivery: ConnectedDeliveryEntity
) {
    // toMap copies each snapshot map now, so edits made before the save runs don't change what is
    // written.
    val json = encodeConnectedReceiptDraft(ConnectedReceiptDraftSnapshot(readUuid(receiptOperationId).toString(), readFirstText(receiver), readSecondText(receiptNote), accepted.toMap(), notes.toMap(), mappings.toMap()))
    // Each call starts its own save for this delivery's account, connection and delivery ids.
    scope.launch {
        container.saveConnectedReceiptDraft(delivery.accountNo, UUID.fromString(delivery.connectionId), UUID.fromString(delivery.deliveryId), json)
    }
}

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
    // Set first so the form appears right away while the suspend loads below run.
    selectedDeliveryState.value = delivery
    // A fresh id for this opening. A saved draft's id, if any, replaces it further down.
    receiptOperationIdState.value = Uuid7.next()
    // Lines must be loaded before the loop and the draft filters below, which depend on them.
    linesState.value = container.connectedDeliveryLines(
        delivery.accountNo,
        UUID.fromString(delivery.connectionId),
        UUID.fromString(delivery.deliveryId),
    )
    // Input from any previously open delivery is dropped before the defaults are filled in.
    accepted.clear()
    notes.clear()
    mappings.clear()
    attachments.clear()
    // A collision belongs to the delivery it came from, so it is cleared on every open.
    collisionState.value = null
    // Sums the pending accepted quantities as decimals. For example, "2" and "1.5" give 3.5. A
    // non-numeric value throws here.
    pendingQuantityState.value = container.connectedPendingStock(
        delivery.accountNo,
        UUID.fromString(delivery.connectionId),
        UUID.fromString(delivery.deliveryId),
    ).fold(BigDecimal.ZERO) { total, pending -> total + BigDecimal(pending.acceptedQuantity) }
    // Defaults to the signed-in employee's name, or empty when no one is signed in.
    receiverState.value = container.stockOps.session.employee.value?.name.orEmpty()
    receiptNoteState.value = ""
    // Each line starts at its declared quantity, so an untouched line is received in full.
    linesState.value.forEach { line ->
        accepted[line.deliveryLineId] = line.declaredQuantity
        // A saved mapping is looked up per vendor product. Lines sharing a vendor product write
        // the same map entry.
        container.connectedMapping(
            delivery.accountNo,
            UUID.fromString(delivery.connectionId),
            UUID.fromString(line.vendorProductId),
        )?.let { mapping ->
            mappings[mappingChoiceKey(line)] = mapping.toDraft()
        }
    }
    // The draft is applied last so its values override the defaults set above.
    container.connectedReceiptDraft(
        delivery.accountNo,
        UUID.fromString(delivery.connectionId),
        UUID.fromString(delivery.deliveryId),
    )?.let { payload ->
        decodeConnectedReceiptDraft(payload)?.let { draft ->
            receiverState.value = draft.receiverName.ifBlank { receiverState.value }
            // The note is taken from the draft as is, even when blank.
            receiptNoteState.value = draft.receiptNote
            // Reusing the draft's id means a reopened receipt is submitted under the id it had
            // before.
            draft.operationId?.let { receiptOperationIdState.value = UUID.fromString(it) }
            // Only restore draft entries that still belong to the delivery's current lines.
            val activeLineIds = linesState.value.map { it.deliveryLineId }.toSet()
            // Mappings are keyed by vendor product id, so they are filtered against that set
            // rather than line ids.
            val activeVendorProductIds = linesState.value.map { it.vendorProductId }.toSet()
            // These entries override the declared-quantity defaults for matching lines.
            accepted.putAll(draft.accepted.filterKeys { it in activeLineIds })
            notes.putAll(draft.notes.filterKeys { it in activeLineIds })
            // Dropped keys leave the mapping loaded from the saved mapping in place, if there is
            // one.
            mappings.putAll(draft.mappings.filterKeys { it in activeVendorProductIds })
        }
    }
}

/**
 * Converts a stored mapping into a draft that carries its mapping id. UUID.fromString throws if
 * either stored id is malformed.
 */
internal fun ConnectedProductMappingEntity.toDraft() = MappingDraft(
    productId = UUID.fromString(productId),
    mappingId = UUID.fromString(productMappingId),
    label = "$productCode - $productName",
    rememberedRevision = vendorProductRevision,
)

/**
 * Mapping choices are made per vendor product, not per delivery line.
 */
fun mappingChoiceKey(line: ConnectedDeliveryLineEntity): String = line.vendorProductId

/**
 * Joins the three ids with "|". For example, account "A1", connection c and delivery d give
 * "A1|c|d".
 */
fun connectedReceiptStateKey(accountNo: String, connectionId: String, deliveryId: String): String =
    "$accountNo|$connectionId|$deliveryId"

/**
 * Returns null when no receipt has been recorded for the delivery.
 */
fun connectedReceiptForDelivery(
    receiptStates: Map<String, ConnectedReceiptEntity>,
    delivery: ConnectedDeliveryEntity,
): ConnectedReceiptEntity? =
    receiptStates[connectedReceiptStateKey(delivery.accountNo, delivery.connectionId, delivery.deliveryId)]

/**
 * Shows the local receipt state and any error. Nothing is shown when there is no receipt.
 */
@Composable
fun ConnectedReceiptStatus(
    receipt: ConnectedReceiptEntity?,
    container: AppContainer? = null,
    onStatusChange: (String) -> Unit = {},
    onRefresh: () -> Unit = {},
) {
    // No receipt means nothing to show, not even an empty state line.
    if (receipt == null) return
    Text(stringResource(R.string.connected_local_state, receipt.state))
    // The error text is shown in the theme's error colour.
    receipt.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // A barcode collision can be retried from here once the container is available.
    if (receipt.errorCode == "BarcodeCollision" && container != null) {
        // A scope tied to this status view, so the retry is cancelled if the view leaves
        // composition.
        val scope = rememberCoroutineScope()
        val refreshed = stringResource(R.string.connected_refreshed)
        val waitingSync = stringResource(R.string.connected_waiting_sync)
        val queueFailed = stringResource(R.string.connected_queue_failed)
        // Remembered on every value the lambda captures, so a changed receipt or callback gives a
        // new lambda.
        TextButton(
            onClick = remember(scope, container, receipt, onStatusChange, refreshed, waitingSync, queueFailed, onRefresh) {
                {
                    // The retry runs off the click on this view's scope.
                    scope.launch {
                        // The retry resends without registering the colliding barcode; the
                        // refresh runs after every outcome, including failure.
                        connectedReceiptRetry(container, receipt, onRefresh, onStatusChange, refreshed, waitingSync, queueFailed)
                    }
                }
            },
            content = `ComposableSingletons$ConnectedConsignmentScreensKt`.connectedReceiveWithoutRegisteringTextButtonLambda,
        )
    }
}

/**
 * Returns false when the declared quantity doesn't parse, and when the accepted quantity is null
 * or doesn't parse. Comparison ignores scale: declared "10" with accepted "8" is short, but "10.0"
 * is not.
 */
fun connectedReceiptLineIsShort(declaredQuantity: String, acceptedQuantity: String?): Boolean {
    val declared = declaredQuantity.toBigDecimalOrNull() ?: return false
    return acceptedQuantity?.toBigDecimalOrNull()?.let { it < declared } == true
}

/**
 * Builds one submission per line, in line order. It throws on the first invalid line, and callers
 * show the exception's message as the status. error gives IllegalStateException, require gives
 * IllegalArgumentException, and unparsable text gives NumberFormatException.
 */
internal fun buildConnectedReceiptLineSubmissions(
    lines: List<ConnectedDeliveryLineEntity>,
    accepted: Map<String, String>,
    notes: Map<String, String>,
    mappings: Map<String, MappingDraft>,
    quantityRequiredMessage: String,
    quantityNegativeMessage: String,
    mappingRequiredMessage: String,
    shortLineReasonRequiredMessage: String,
): List<ConnectedReceiptLineSubmitDto> {
    // Mapping keys already sent, so later lines with the same key skip the mapping choice.
    val reusableMappingKeys = linkedSetOf<String>()
    return lines.map { line ->
        val receivedRaw = accepted[line.deliveryLineId] ?: error(quantityRequiredMessage)
        // Throws NumberFormatException for blank or non-numeric text. The status then shows that
        // exception's message.
        val receivedPackQuantity = BigDecimal(receivedRaw)
        require(receivedPackQuantity >= BigDecimal.ZERO) { quantityNegativeMessage }
        // Declared quantity is stored text and is parsed the same way.
        val declaredPackQuantity = BigDecimal(line.declaredQuantity)
        // A note that is blank after trimming counts as no note.
        val note = notes[line.deliveryLineId]?.trim()?.takeIf { it.isNotEmpty() }
        // Receiving less than declared needs a reason. For example, declared 10 and received 8
        // needs a note, while received 12 does not.
        require(receivedPackQuantity >= declaredPackQuantity || note != null) {
            shortLineReasonRequiredMessage
        }
        val mappingKey = mappingChoiceKey(line)
        val mapping = mappings[mappingKey]
        // A line received at zero may stay unmapped. Any positive quantity needs a mapping choice.
        require(receivedPackQuantity.signum() == 0 || mapping != null) {
            mappingRequiredMessage
        }
        // Only the first line sharing a mapping key submits that mapping choice.
        val submittedMapping = if (mapping != null && reusableMappingKeys.add(mappingKey)) mapping else null
        // For a second line sharing a mapping key, the product, mapping id and create fields are
        // null. Its barcode flag still comes from the shared mapping.
        ConnectedReceiptLineSubmitDto(
            UUID.fromString(line.deliveryLineId),
            UUID.fromString(line.vendorProductId),
            // An existing product is only sent when no existing mapping is chosen.
            submittedMapping?.takeIf { it.mappingId == null }?.productId,
            submittedMapping?.mappingId,
            declaredPackQuantity,
            receivedPackQuantity,
            note,
            submittedMapping?.create,
            mapping?.registerVendorBarcode ?: true,
        )
    }
}

/**
 * Case-insensitive check; null is false. "IMAGE/PNG" passes, while "image/gif" does not.
 */
internal fun isSupportedEvidenceImage(contentType: String?): Boolean =
    contentType?.lowercase() in setOf("image/jpeg", "image/png", "image/webp")

/**
 * Key names here must match decodeConnectedReceiptDraft. org.json drops a key when it is put with
 * a null value, and the decoder reads a missing key as null.
 */
internal fun encodeConnectedReceiptDraft(draft: ConnectedReceiptDraftSnapshot): String = JSONObject()
    .put("operationId", draft.operationId)
    .put("receiverName", draft.receiverName)
    .put("receiptNote", draft.receiptNote)
    .put("accepted", JSONObject(draft.accepted))
    .put("notes", JSONObject(draft.notes))
    .put(
        "mappings",
        JSONObject().apply {
            // The keys of the mappings map are written as-is, and openDelivery filters them as
            // vendor product ids.
            draft.mappings.forEach { (lineId, mapping) ->
                put(
                    lineId,
                    JSONObject()
                        .put("productId", mapping.productId?.toString())
                        .put("mappingId", mapping.mappingId?.toString())
                        .put("label", mapping.label)
                        .put("rememberedRevision", mapping.rememberedRevision)
                        .put("registerVendorBarcode", mapping.registerVendorBarcode)
                        .apply {
                            // The create object is written only for a new-product choice.
                            mapping.create?.let { create ->
                                put(
                                    "create",
                                    JSONObject()
                                        .put("name", create.name)
                                        .put("code", create.code)
                                        .put("barcode", create.barcode)
                                        .put("categoryId", create.categoryId?.toString())
                                        .put("sellingPrice", create.sellingPrice?.toPlainString())
                                        .put("taxId", create.taxId?.toString()),
                                )
                            }
                        },
                )
            }
        },
    )
    .toString()

/**
 * Any parse failure yields null, and openDelivery then ignores the draft. This covers malformed
 * JSON, a malformed UUID or decimal, or a mapping without a label.
 */
internal fun decodeConnectedReceiptDraft(payload: String): ConnectedReceiptDraftSnapshot? {
    return runCatching {
        // Throws on text that is not a JSON object, which runCatching turns into null.
        val root = JSONObject(payload)

        // A missing object gives an empty map. optString turns non-string values into their text
        // form.
        fun strings(name: String): Map<String, String> =
            root.optJSONObject(name)?.let { values ->
                values.keys().asSequence().associateWith { key -> values.optString(key) }
            }.orEmpty()

        ConnectedReceiptDraftSnapshot(
            operationId = root.optNullableString("operationId"),
            receiverName = root.optString("receiverName"),
            receiptNote = root.optString("receiptNote"),
            accepted = strings("accepted"),
            notes = strings("notes"),
            mappings = root.optJSONObject("mappings")?.let { mappingJson ->
                mappingJson.keys().asSequence().associateWith { lineId ->
                    mappingJson.getJSONObject(lineId).let { item ->
                        MappingDraft(
                            productId = item.optNullableString("productId")?.let(UUID::fromString),
                            mappingId = item.optNullableString("mappingId")?.let(UUID::fromString),
                            label = item.getString("label"),
                            rememberedRevision = if (item.isNull("rememberedRevision")) null else item.getLong("rememberedRevision"),
                            registerVendorBarcode = item.optBoolean("registerVendorBarcode", true),
                            create = item.optJSONObject("create")?.let { create ->
                                ConnectedProductDraftDto(
                                    name = create.getString("name"),
                                    code = create.getString("code"),
                                    barcode = create.optNullableString("barcode"),
                                    categoryId = create.optNullableString("categoryId")?.let(UUID::fromString),
                                    sellingPrice = create.optNullableString("sellingPrice")?.let(::BigDecimal),
                                    taxId = create.optNullableString("taxId")?.let(UUID::fromString),
                                )
                            },
                        )
                    }
                }
            }.orEmpty(),
        )
    }.getOrNull()
}

/**
 * Absent, JSON null and blank values all read as null. For example, "" gives null, not an empty
 * id.
 */
private fun JSONObject.optNullableString(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).ifBlank { null } else null

// Reloads cached deliveries and receipt states, then the pending quantity of the selected delivery.
fun loadCached(
    scope: CoroutineScope,
    container: AppContainer,
    deliveries: MutableState<List<ConnectedDeliveryEntity>>,
    receiptStates: MutableState<Map<String, ConnectedReceiptEntity>>,
    selected: MutableState<ConnectedDeliveryEntity?>,
    pendingQuantity: MutableState<BigDecimal>,
) {
    // Runs on the given scope, so the caller doesn't wait for the reload.
    scope.launch {
        // The delivery list is reloaded from the cache only, without any network refresh.
        deliveries.value = container.allReceivableConnectedDeliveries()
        receiptStates.value = container.connectedReceiptStates()
            .associateBy { connectedReceiptStateKey(it.accountNo, it.connectionId, it.deliveryId) }
        // postReceipt clears the selection before calling this, so that path reloads only the list
        // and the receipt states.
        val delivery = selected.value ?: return@launch
        pendingQuantity.value = container.connectedPendingStock(
            delivery.accountNo,
            UUID.fromString(delivery.connectionId),
            UUID.fromString(delivery.deliveryId),
        ).fold(BigDecimal.ZERO) { total, stock -> total + BigDecimal(stock.acceptedQuantity) }
    }
}

// Back navigation: leaves the selected line first, then the selected delivery, then the screen.
fun onBack(
    onExit: () -> Unit,
    busy: MutableState<Boolean>,
    selectedLine: MutableState<ConnectedDeliveryLineEntity?>,
    products: MutableState<List<ConnectedRetailProductDto>>,
    selected: MutableState<ConnectedDeliveryEntity?>,
    collision: MutableState<ConnectedCollision?>,
) {
    // Back is ignored while saving, so a post can't lose its screen.
    if (busy.value) return
    // The mapping screen closes first, and its search results are dropped with it.
    if (selectedLine.value != null) {
        selectedLine.value = null
        products.value = emptyList()
    } else if (selected.value != null) {
        // Closing a delivery also drops its collision, which is tied to that delivery.
        selected.value = null
        collision.value = null
    } else {
        // Only at the list level does back leave the screen.
        onExit()
    }
}

/**
 * Starts the search on the given scope. The search block receives the query.
 */
fun searchProducts(
    scope: CoroutineScope,
    query: String,
    search: suspend CoroutineScope.(String) -> Unit,
) {
    scope.launch { search(query) }
}

// Runs the line submission only while a delivery is selected.
fun submitLine(
    scope: CoroutineScope,
    selected: MutableState<ConnectedDeliveryEntity?>,
    line: ConnectedDeliveryLineEntity?,
    product: ConnectedRetailProductDto,
    reason: String,
    confirmed: Boolean,
    submit: suspend CoroutineScope.(ConnectedDeliveryEntity, ConnectedDeliveryLineEntity?, ConnectedRetailProductDto, String, Boolean) -> Unit,
) {
    // The delivery is read before launching, so the submission uses the one selected at the time
    // of the call.
    val delivery = selected.value ?: return
    scope.launch { submit(delivery, line, product, reason, confirmed) }
}

/**
 * Same steps as onBack without the line and busy checks: close the delivery, or leave when none is
 * open.
 */
fun closeDelivery(
    onExit: () -> Unit,
    selected: MutableState<ConnectedDeliveryEntity?>,
    collision: MutableState<ConnectedCollision?>,
) {
    if (selected.value == null) {
        onExit()
    } else {
        selected.value = null
        collision.value = null
    }
}

/**
 * Starts the confirmation on the given scope with the entered alias and account id.
 */
fun confirmConnection(
    scope: CoroutineScope,
    connection: ConnectedConsignmentConnectionDto,
    storeAlias: String,
    receiverAccountId: String,
    confirm: suspend CoroutineScope.(ConnectedConsignmentConnectionDto, String, String) -> Unit,
) {
    scope.launch { confirm(connection, storeAlias, receiverAccountId) }
}

// Returns the reason the receipt can't be submitted yet, or null when it can.
fun receiptBlocker(
    lineInputs: SnapshotStateMap<String, String>,
    mappingInputs: SnapshotStateMap<String, String>,
    mappingDrafts: SnapshotStateMap<String, MappingDraft>,
    firstText: String,
    secondText: String,
    thirdText: String,
    fourthText: String,
    receiptNote: MutableState<String>,
    noteRequiredMessage: String,
    lines: MutableState<List<ConnectedDeliveryLineEntity>>,
    fallbackMessage: String,
): String? = runCatching {
    // Checked before any line, so a blank note is reported ahead of line problems.
    require(receiptNote.value.isNotBlank()) { noteRequiredMessage }
    // The built list is discarded. Only a thrown message matters here.
    buildConnectedReceiptLineSubmissions(
        lines.value,
        lineInputs,
        mappingInputs,
        mappingDrafts,
        firstText,
        secondText,
        thirdText,
        fourthText,
    )
    // No exception means nothing blocks the receipt.
    null
}.getOrElse { it.message ?: fallbackMessage }

// Queues the receipt for the given delivery and clears its draft. The outcome only
// updates status, selection and collision if that delivery is still selected.
internal fun postReceipt(
    delivery: ConnectedDeliveryEntity,
    scope: CoroutineScope,
    receiptOperationIdState: MutableState<UUID>,
    busyState: MutableState<Boolean>,
    collisionState: MutableState<ConnectedCollision?>,
    accepted: SnapshotStateMap<String, String>,
    notes: SnapshotStateMap<String, String>,
    mappings: SnapshotStateMap<String, MappingDraft>,
    quantityRequiredText: String,
    quantityNegativeText: String,
    mappingRequiredText: String,
    shortLineReasonRequiredText: String,
    attachments: SnapshotStateList<ConnectedReceiptEvidenceDto>,
    container: AppContainer,
    receiverState: MutableState<String>,
    receiverRequiredText: String,
    linesState: MutableState<List<ConnectedDeliveryLineEntity>>,
    receiptNoteState: MutableState<String>,
    refreshedText: String,
    waitingSyncText: String,
    selectedDeliveryState: MutableState<ConnectedDeliveryEntity?>,
    statusState: MutableState<String>,
    deliveriesState: MutableState<List<ConnectedDeliveryEntity>>,
    receiptStatesState: MutableState<Map<String, ConnectedReceiptEntity>>,
    pendingQuantityState: MutableState<BigDecimal>,
    queueFailedText: String,
    employeeId: UUID?,
) {
    // The operation id is taken when posting starts, not when the coroutine runs.
    val postedOperationId = receiptOperationIdState.value
    // The busy flag and collision reset happen inside the coroutine, in the same order on every
    // post.
    scope.launch {
        busyState.value = true
        // A collision from an earlier attempt is cleared before the new one runs.
        collisionState.value = null
        // Any exception, whether from validation or from queueing, ends up in onFailure with its
        // message.
        runCatching {
            // Receiver is checked before the lines, so it is the first problem reported.
            if (receiverState.value.isBlank()) throw IllegalArgumentException(receiverRequiredText)
            val submissionLines = buildConnectedReceiptLineSubmissions(
                lines = linesState.value,
                accepted = accepted,
                notes = notes,
                mappings = mappings,
                quantityRequiredMessage = quantityRequiredText,
                quantityNegativeMessage = quantityNegativeText,
                mappingRequiredMessage = mappingRequiredText,
                shortLineReasonRequiredMessage = shortLineReasonRequiredText,
            )
            // The return value is a state string. Only "Synced" is treated as already sent.
            val queued = container.enqueueConnectedReceipt(
                ConnectedReceiptSubmitRequest(
                    operationId = postedOperationId,
                    accountNo = delivery.accountNo,
                    connectionId = UUID.fromString(delivery.connectionId),
                    deliveryId = UUID.fromString(delivery.deliveryId),
                    deliveryRevision = delivery.deliveryRevision,
                    deliveryRevisionId = UUID.fromString(delivery.deliveryRevisionId),
                    receiverName = receiverState.value.trim(),
                    lines = submissionLines,
                    attachments = attachments.toList(),
                    receiptNote = receiptNoteState.value.trim().takeIf { it.isNotEmpty() },
                    receiverEmployeeId = employeeId,
                )
            )
            // The draft is cleared only after queueing succeeds. On any failure it stays for the
            // next open.
            container.clearConnectedReceiptDraft(
                accountNo = delivery.accountNo,
                connectionId = UUID.fromString(delivery.connectionId),
                deliveryId = UUID.fromString(delivery.deliveryId),
            )
            queued
        }.onSuccess { queued ->
            if (selectedDeliveryState.value?.deliveryKey == delivery.deliveryKey) {
                // Any state other than "Synced" is reported as waiting for sync.
                statusState.value = if (queued == "Synced") refreshedText else waitingSyncText
                // Clearing the selection returns to the list once the receipt is queued.
                selectedDeliveryState.value = null
                // The list is reloaded so the delivery shows its new receipt state.
                loadCached(scope, container, deliveriesState, receiptStatesState, selectedDeliveryState, pendingQuantityState)
            }
        }.onFailure { throwable ->
            if (selectedDeliveryState.value?.deliveryKey == delivery.deliveryKey) {
                // Validation messages from buildConnectedReceiptLineSubmissions reach the user
                // here.
                statusState.value = throwable.message ?: queueFailedText
                // Only a BarcodeCollision rejection opens the retry path. It records the operation
                // id that was posted.
                collisionState.value = (throwable as? ConnectedReceiptRejectedException)
                    ?.takeIf { it.errorCode == "BarcodeCollision" }
                    ?.let { ConnectedCollision(error = it, operationId = postedOperationId) }
            }
        }
        // Reset after both outcomes, and also when the delivery is no longer selected.
        busyState.value = false
    }
}
