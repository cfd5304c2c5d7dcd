package com.garnevel.quickreceive

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garnevel.core.stockops.ConnectedConsignmentConnectionDto
import com.garnevel.core.stockops.ConnectedRetailProductDto
import com.garnevel.quickreceive.data.ConnectedDeliveryEntity
import com.garnevel.quickreceive.data.ConnectedDeliveryLineEntity
import com.garnevel.quickreceive.data.ConnectedReceiptEntity
import com.garnevel.quickreceive.di.AppContainer
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reloads cached deliveries and receipt states, then the pending quantity of the selected delivery.
fun loadCached(
    scope: CoroutineScope,
    container: AppContainer,
    deliveries: MutableState<List<ConnectedDeliveryEntity>>,
    receiptStates: MutableState<Map<String, ConnectedReceiptEntity>>,
    selected: MutableState<ConnectedDeliveryEntity?>,
    pendingQuantity: MutableState<BigDecimal>,
) {
    scope.launch {
        deliveries.value = container.allReceivableConnectedDeliveries()
        receiptStates.value = container.connectedReceiptStates()
            .associateBy { connectedReceiptStateKey(it.accountNo, it.connectionId, it.deliveryId) }
        // With no delivery selected, the lists still refresh but the pending quantity keeps its
        // old value.
        val delivery = selected.value ?: return@launch
        // Sums the accepted quantities of every pending stock entry. For example, 2 and 3.5 give
        // 5.5, and an empty list gives zero. A malformed connection or delivery id makes
        // UUID.fromString throw inside the coroutine.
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
    // While busy, back is ignored so no selection changes under a running operation.
    if (busy.value) return
    if (selectedLine.value != null) {
        selectedLine.value = null
        // Product results belong to the selected line and are cleared with it.
        products.value = emptyList()
    } else if (selected.value != null) {
        selected.value = null
        collision.value = null
    } else {
        onExit()
    }
}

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
    // The delivery is read once, before launching, so the submission uses the delivery selected at
    // call time even if the selection is cleared later.
    val delivery = selected.value ?: return
    scope.launch { submit(delivery, line, product, reason, confirmed) }
}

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
    // The note is checked before the lines, so a blank note is reported even when line inputs are
    // also invalid.
    require(receiptNote.value.isNotBlank()) { noteRequiredMessage }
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
    // The built submissions are discarded; the call only checks that they can be built. Any
    // exception it throws becomes the blocker text, and the fallback is used when that exception
    // has no message.
    null
}.getOrElse { it.message ?: fallbackMessage }
