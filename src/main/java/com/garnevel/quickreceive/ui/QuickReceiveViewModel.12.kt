package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ConsignmentVisitKind
import com.garnevel.core.stockops.OwnershipMode
import com.garnevel.core.stockops.QuickReceiveSubmitRequest
import com.garnevel.core.stockops.Uuid7
import com.garnevel.quickreceive.R
import com.garnevel.quickreceive.di.AppContainer
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QuickReceiveViewModel(
    private val container: AppContainer,
    private val _state: MutableStateFlow<QuickReceiveUiState>
) {
    fun addLongReceiptParts(parts: List<Pair<String, ByteArray>>) {
        // An empty list leaves the state and the saved draft untouched.
        if (parts.isEmpty()) return
        addDocumentPages(
            parts.map { (fileName, data) ->
                val name = fileName.ifBlank { "receiving-document.jpg" }
                QuickReceivePendingDocumentPage(
                    id = Uuid7.next(),
                    fileName = name,
                    extension = "." + name.substringAfterLast('.', "jpg"),
                    mimeType = "image/jpeg",
                    data = data
                )
            }.asLongReceiptParts()
        )
    }

    fun removePendingDocumentPage(id: UUID) {
        // Removing a page clears any shown status and then saves the draft.
        _state.update {
            it.copy(
                pendingDocumentPages = it.pendingDocumentPages.withoutPendingPage(id),
                status = QuickReceiveStatus.None
            )
        }
        persistDraft()
    }

    fun removeDocument(id: UUID) {
        _state.update { it.copy(documents = it.documents.filterNot { document -> document.id == id }) }
        persistDraft()
    }

    fun submit() {
        if (!canSubmit()) return
        // Posts at once when no payment question applies or it is already answered; otherwise it
        // opens the pay sheet and posts nothing.
        if (!_state.value.asksHowPaid || _state.value.paidAtDelivery != null) {
            captureReceiver()
            submitNow()
        } else {
            // Ask how the delivery was paid before posting.
            _state.update {
                it.copy(
                    pendingSheet = QuickReceiveSheet.PayChoice,
                    status = QuickReceiveStatus.None
                )
            }
        }
    }

    private fun canSubmit(): Boolean {
        val state = _state.value
        val credentials = container.stockOps.provisioningStore.credentials()
        val storeId = credentials?.storeId
        // Checks run in order: provisioning, then an empty cart, then unmatched items. Only the
        // first failure's message is shown.
        if (container.stockOps.apiClient() == null || storeId == null) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_not_provisioned)) }
            return false
        }
        if (state.cartLines.isEmpty()) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_scan_one_item)) }
            return false
        }
        if (state.unresolvedCartItemCount > 0) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_unmatched_items, state.unresolvedCartItemCount.toString())) }
            return false
        }
        return true
    }

    private fun submitNow() {
        val state = _state.value
        val credentials = container.stockOps.provisioningStore.credentials()
        val storeId = credentials?.storeId
        val client = container.stockOps.apiClient()
        // Checks again here so a failing check sets its error status and nothing is posted; a new
        // client request id is drawn on every call.
        if (client == null || storeId == null || !canSubmit()) return
        val documentNumbers = supplierDocumentNumbers(state.documents)
        val request = QuickReceiveSubmitRequest(
            clientRequestId = Uuid7.next(),
            purchaseOrderId = state.selectedPurchaseOrderId,
            purchaseOrderNo = state.selectedPurchaseOrderNo,
            supplierName = state.supplierName.trim().ifEmpty { "Unknown supplier" },
            documentNumbers = documentNumbers.first,
            cnNumbers = documentNumbers.second,
            receivedForStoreId = state.documents.firstOrNull()?.storeId,
            storeId = storeId,
            documentDate = state.documentDate,
            receivedAt = state.receivedAt,
            note = state.note.trim().takeIf { it.isNotEmpty() },
            // Only a delivery visit keeps the line costs.
            lines = state.cartLines.toSubmitLines().let { lines ->
                if (state.consignmentVisit == ConsignmentVisitKind.Delivery) lines else lines.map { it.copy(unitCost = null) }
            },
            attachments = state.documents.toSubmitAttachments(),
            supplierId = state.selectedVendor?.supplierId ?: matchedSupplierIdForPost(state),
            ownershipMode = if (state.isConsignment) OwnershipMode.Consignment else OwnershipMode.Purchased,
            consignmentVisit = state.consignmentVisit ?: ConsignmentVisitKind.Delivery,
            receivedByEmployeeId = state.receivedByEmployeeId,
            paidAtDeliveryMethod = paidAtDeliveryForPost(state).first,
            paidAtDeliveryAmount = paidAtDeliveryForPost(state).second,
            documentCharges = documentChargesForPost(state)
        )
        // The posting flag is set before the request is launched on the container's scope.
        _state.update {
            it.copy(status = QuickReceiveStatus.info(R.string.receive_status_posting), posting = true)
        }
        container.stockOps.scope.launch {
            postSubmitRequest(client, request, this@QuickReceiveViewModel)
        }
    }

    private suspend fun queueOffline(request: QuickReceiveSubmitRequest, message: String) = queueOffline(request, QuickReceiveStatus.info(message))

    private suspend fun queueOffline(request: QuickReceiveSubmitRequest, messageId: Int) = queueOffline(request, QuickReceiveStatus.info(messageId))

    // Stores the receive for a later sync and shows it as posted under a pending number.
    private suspend fun queueOffline(request: QuickReceiveSubmitRequest, queuedStatus: QuickReceiveStatus) {
        val clientId = container.enqueueQuickReceive(request)
        // The draft is cleared only after the enqueue returns, so if the enqueue throws, the draft
        // is kept.
        clearCapturedReceiveDraft()
        _state.update {
            it.copy(
                pendingSyncCount = it.pendingSyncCount + 1,
                destination = QuickReceiveDestination.Posted,
                lastReceiptNumber = "PENDING-${clientId.takeLast(8).uppercase()}",
                status = queuedStatus,
                posting = false
            )
        }
    }
}
