package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ConsignmentDeliveryDto
import com.garnevel.core.stockops.ConsignmentVisitKind
import com.garnevel.quickreceive.R
import com.garnevel.quickreceive.di.AppContainer
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QuickReceiveViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(QuickReceiveUiState())

    private companion object

    /** Reloads the rejected receives and the pending sync count; failures fall back to empty / zero. */
    fun refreshRejected() {
        container.stockOps.scope.launch {
            val rejected = runCatching { container.rejectedQuickReceives() }.getOrDefault(emptyList())
            val pending = runCatching { container.pendingQuickReceiveCount() }.getOrDefault(0)
            _state.update { it.copy(pendingSyncCount = pending, rejectedReceives = rejected) }
        }
    }

    /**
     * A failed count shows as zero pending.
     */
    private suspend fun refreshPendingSyncCount() {
        val pending = runCatching { container.pendingQuickReceiveCount() }.getOrDefault(0)
        _state.update { it.copy(pendingSyncCount = pending) }
    }

    fun dismissRejected() {
        // The rejected list is cleared on screen before the store is cleared, and a failed clear
        // is ignored, so the entries can come back on the next refreshRejected.
        _state.update { it.copy(rejectedReceives = emptyList()) }
        container.stockOps.scope.launch {
            runCatching { container.clearRejectedQuickReceives() }
        }
    }

    fun refreshPurchaseOrders() {
        container.stockOps.scope.launch {
            loadPurchaseOrders()
        }
    }

    fun selectPurchaseOrder(purchaseOrderId: UUID) {
        // An id that is not in the loaded orders changes nothing and saves no draft.
        val order = _state.value.purchaseOrders.firstOrNull { it.purchaseOrderId == purchaseOrderId } ?: return
        // The document date uses the order's delivery date and falls back to the order date when
        // there is none.
        _state.update {
            it.copy(
                supplierName = order.supplierName,
                selectedPurchaseOrderId = order.purchaseOrderId,
                purchaseOrderNo = order.no,
                documentDate = order.deliveryDate ?: order.date,
                consignmentDelivery = false,
                destination = QuickReceiveDestination.Documents,
                lines = order.items.flatMap { line -> line.toReceiveLines() },
                countedLines = emptyList(),
                status = QuickReceiveStatus.info(R.string.receive_status_order_selected, order.no),
            )
        }
        persistDraft()
    }

    fun startFreshReceiving() {
        _state.update {
            it.copy(
                supplierName = "",
                selectedPurchaseOrderId = null,
                purchaseOrderNo = null,
                documentDate = LocalDate.now(),
                consignmentDelivery = false,
                destination = QuickReceiveDestination.Documents,
                lines = emptyList(),
                countedLines = emptyList(),
                status = QuickReceiveStatus.info(R.string.receive_status_scan_document),
            )
        }
        // The blank draft, dated today, replaces the saved one.
        persistDraft()
    }

    fun printDeliveryDocket() {
        val state = _state.value
        // Only a consignment delivery prints a delivery docket; otherwise this does nothing.
        if (!state.consignmentDelivery) return
        printDocket(state.toDeliveryDocket())
    }

    fun printCollectionDocket() {
        val state = _state.value
        // Nothing happens while busy or outside a collection visit. With nothing counted yet, the
        // counting instructions are shown instead of printing.
        if (state.busy || state.consignmentVisit != ConsignmentVisitKind.Collection) return
        if (state.countedLines.isEmpty()) {
            _state.update { it.copy(status = QuickReceiveStatus.info(R.string.consignment_count_instructions)) }
        } else {
            printDocket(state.toCollectionDocket(), collection = true)
        }
    }

    fun printDocketFor(delivery: ConsignmentDeliveryDto) {
        printDocket(delivery.toDocket())
    }
}
