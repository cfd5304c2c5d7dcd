package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.QuickReceiveDocumentAnalysisRequest
import com.garnevel.core.stockops.QuickReceiveDocumentPageRequest
import com.garnevel.core.stockops.Uuid7
import com.garnevel.quickreceive.R
import com.garnevel.quickreceive.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QuickReceiveViewModel(internal val container: AppContainer) {

    internal val _state = MutableStateFlow(QuickReceiveUiState())

    fun onNewProductNameChange(value: String) = _state.update { it.copy(newProductName = value) }
    fun onNewProductUnitChange(value: String) = _state.update { it.copy(newProductUnit = value) }
    fun onNewProductPackQtyChange(value: String) = _state.update { it.copy(newProductPackQty = value) }

    fun onCameraPermissionDenied() =
        _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_camera_permission)) }

    fun onCameraError(message: String) =
        _state.update {
            it.copy(status = statusOrFallback(message, R.string.receive_status_camera_failed))
        }

    fun onDocumentOpenError(message: String) =
        _state.update {
            it.copy(status = statusOrFallback(message, R.string.receive_status_document_open_failed))
        }

    /**
     * A null or blank message falls back to the given string resource.
     */
    internal fun statusOrFallback(message: String?, fallbackId: Int): QuickReceiveStatus =
        if (!message.isNullOrBlank()) QuickReceiveStatus.error(message)
        else QuickReceiveStatus.error(fallbackId)

    fun startScanning() = startFreshReceiving()

    fun goToScan() {
        _state.update { it.copy(destination = QuickReceiveDestination.Scan, sheet = QuickReceiveSheet.None) }
        persistDraft()
    }

    fun goToDocuments() {
        _state.update { it.copy(destination = QuickReceiveDestination.Documents, sheet = QuickReceiveSheet.None) }
        persistDraft()
    }

    /**
     * Returns false only for Exit, leaving the back press to the caller; every other case is
     * handled here.
     */
    fun onBackPressed(): Boolean {
        val current = _state.value
        return when (val action = QuickReceiveBack.resolve(current)) {
            QuickReceiveBack.CloseSheet -> {
                closeSheet()
                true
            }
            QuickReceiveBack.CloseSettlementDetail -> {
                closeSettlementDetail()
                true
            }
            QuickReceiveBack.CloseNewVendorItemPrice -> {
                cancelNewVendorItemPrice()
                true
            }
            QuickReceiveBack.CancelNewVendorItem -> {
                cancelNewVendorItem()
                true
            }
            QuickReceiveBack.ConfirmDiscard -> {
                _state.update { it.copy(discardPromptVisible = true) }
                true
            }
            QuickReceiveBack.Finish -> {
                done()
                true
            }
            is QuickReceiveBack.To -> {
                moveTo(action.destination)
                true
            }
            QuickReceiveBack.Exit -> false
        }
    }

    fun goBackFromDocuments() {
        // The handled flag is ignored, so on Exit nothing happens here.
        onBackPressed()
    }

    fun dismissDiscardPrompt() {
        _state.update { it.copy(discardPromptVisible = false) }
    }

    fun discardReceive() {
        // The prompt is hidden before reset so it does not remain visible over the reset state.
        _state.update { it.copy(discardPromptVisible = false) }
        reset()
    }

    private fun moveTo(destination: QuickReceiveDestination) {
        _state.update {
            it.copy(
                destination = destination,
                sheet = QuickReceiveSheet.None,
            )
        }
        // Each navigation persists the draft so the current destination is saved.
        persistDraft()
    }

    fun goToReview() {
        // With an empty cart the destination stays unchanged and no draft is persisted.
        if (_state.value.cartLines.isEmpty()) {
            _state.update {
                it.copy(status = QuickReceiveStatus.error(R.string.receive_status_scan_before_review))
            }
            return
        }
        _state.update {
            it.copy(
                destination = QuickReceiveDestination.Review,
                sheet = QuickReceiveSheet.None,
                status = QuickReceiveStatus.none,
            )
        }
        persistDraft()
    }

    fun analyzeDocument(fileName: String, mimeType: String, content: ByteArray) {
        // The extension is taken from the text after the last dot, with ".jpg" when the name has
        // none: "scan.pdf" gives ".pdf", "archive.tar.gz" gives ".gz", and "scan" gives ".jpg".
        addDocumentPages(
            listOf(
                QuickReceivePendingDocumentPage(
                    pageId = Uuid7.next(),
                    fileName = fileName,
                    extension = ".${fileName.substringAfterLast('.', "jpg")}",
                    mimeType = mimeType,
                    content = content,
                ),
            ),
        )
        // This analyzes every pending page, including ones added earlier, not just the page added
        // above.
        analyzePendingDocuments()
    }

    fun addDocumentPages(pages: List<QuickReceivePendingDocumentPage>) {
        _state.update { it.withPendingDocumentPages(pages) }
        persistDraft()
    }

    fun analyzePendingDocuments() {
        val storeId = container.stockOps.provisioningStore.credentials()?.storeId
        val api = container.stockOps.apiClient()
        // Both the store credentials and an API client are required; if either is missing, nothing
        // is sent and pages stay pending.
        if (api == null || storeId == null) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_not_provisioned)) }
            return
        }
        val pages = _state.value.pendingDocumentPages
        if (pages.isEmpty()) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_add_page_first)) }
            return
        }
        // The request is built from a snapshot of state taken here, so edits made while the call
        // runs do not change what is sent.
        val request = QuickReceiveDocumentAnalysisRequest(
            storeId = storeId,
            purchaseOrderId = _state.value.selectedPurchaseOrderId,
            documentType = _state.value.documentType.apiType,
            pages = pages.map {
                QuickReceiveDocumentPageRequest(it.fileName, it.extension, it.mimeType, it.content, it.continuesPrevious)
            },
        )
        // The busy flags are set before the launch so the UI shows progress before any result can
        // arrive.
        _state.update {
            it.copy(
                analyzingDocuments = true,
                status = QuickReceiveStatus.info(R.string.receive_status_reading_pages, pages.size.toString()),
                statusBusy = true,
            )
        }
        container.stockOps.scope.launch {
            // Only the failure path clears analyzingDocuments and statusBusy here; a null error
            // message becomes an empty argument.
            runCatching { api.analyzeQuickReceiveDocuments(request) }
                .onSuccess(::applyDocumentAnalysis)
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            analyzingDocuments = false,
                            statusBusy = false,
                            status = QuickReceiveStatus.error(R.string.receive_status_document_analysis_failed, error.message.orEmpty()),
                        )
                    }
                }
        }
    }

}
