package com.garnevel.quickreceive.ui

import com.garnevel.quickreceive.R
import com.garnevel.quickreceive.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QuickReceiveViewModel(
    private val container: AppContainer,
    private val _state: MutableStateFlow<QuickReceiveUiState>,
) {

    /**
     * Refreshes the stock-ops AI credit balance. A failed read leaves the
     * state unchanged.
     */
    fun refreshAiCredit() {
        // Without an API client nothing is launched.
        val client = container.stockOps.apiClient() ?: return
        container.stockOps.scope.launch {
            // A thrown error and a null credit both end the coroutine without touching the state.
            val credit = runCatching { client.getAiCredit() }.getOrNull() ?: return@launch
            val flow = _state
            var value: QuickReceiveUiState
            // Retries until the credit is written over the latest state, so a change made by
            // another writer between the read and the set is kept rather than overwritten.
            do {
                value = flow.value
            } while (!flow.compareAndSet(value, value.copy(aiCredit = credit)))
        }
    }

    fun done() = reset()

    fun newReceipt() = reset()

    /* ── Barcode input ── */

    /** Resolves the barcode typed into the manual entry field. */
    fun scanManualBarcode() {
        resolveBarcode(_state.value.manualBarcode)
    }

    /**
     * A barcode delivered by attached hardware rather than the on-screen
     * scanner. Blank codes are ignored; the rest are routed by
     * [hardwareScanRoute] from the current state.
     */
    fun onHardwareScan(barcode: String) {
        // Trimming comes before the empty check, so a whitespace-only read is ignored, and the
        // trimmed code is what gets routed.
        val code = barcode.trim()
        if (code.isEmpty()) return
        when (hardwareScanRoute(_state.value)) {
            HardwareScanRoute.Ignore -> Unit
            HardwareScanRoute.MatchLine -> matchByBarcode(code)
            HardwareScanRoute.Cart -> resolveBarcode(code, fromScanner = true)
            HardwareScanRoute.NewVendorItemLocked ->
                _state.update { it.copy(status = QuickReceiveStatus.error(R.string.new_item_scan_locked)) }
            HardwareScanRoute.NewVendorItemCode ->
                _state.update { it.withNewVendorItemScan(code) }
            HardwareScanRoute.CaptureFirst ->
                _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_capture_before_scan)) }
            HardwareScanRoute.StartScanningFirst ->
                _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_start_scanning_first)) }
        }
    }

    /**
     * Marks hardware scanning active and starts the scanner service, which
     * delivers each read to [onHardwareScan].
     */
    fun startHardwareScanner() {
        // The flag is set before the service starts, so a read delivered at once already sees
        // scanning active.
        _state.update { it.copy(hardwareScanning = true) }
        container.scannerService.start(::onHardwareScan)
    }

    /**
     * Stops the scanner service, drops the hardware scan sink and clears
     * hardware scanning.
     */
    fun stopHardwareScanner() {
        container.scannerService.stop()
        // Stopping also drops the sink, so no later read reaches this screen until
        // [setHardwareScanActive] sets it again.
        container.hardwareScanSink = null
        _state.update { it.copy(hardwareScanning = false) }
    }

    /**
     * Routes hardware scans to this screen while [active], and removes the
     * sink otherwise.
     */
    fun setHardwareScanActive(active: Boolean) {
        container.hardwareScanSink = if (active) ::onHardwareScan else null
    }

    /* ── New vendor-item quick create ── */

    /**
     * Opens the new vendor item sheet. [namePrefill] pre-fills the item
     * name and [codePrefill] the vendor item code. Without provisioned store
     * credentials only an error status is shown.
     */
    fun openNewVendorItem(namePrefill: String = "", codePrefill: String = "") {
        val creds = container.stockOps.provisioningStore.credentials()
        val storeId = creds?.storeId
        // Credentials without a store id count as not provisioned, and no sheet is opened.
        if (creds == null || storeId == null) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_not_provisioned)) }
            return
        }
        _state.update {
            it.withNewVendorItemOpened(storeId, creds.accountNo, namePrefill, codePrefill)
        }
        persistDraft()
    }

    /**
     * Opens the new item sheet pre-filled from the offered scan: as the
     * vendor item code when the offer is a code, otherwise as the name.
     */
    fun createOfferedVendorItem() {
        val state = _state.value
        // A missing offer pre-fills an empty string in whichever field it targets.
        val scan = state.newVendorItemOffer.orEmpty()
        openNewVendorItem(
            namePrefill = if (state.newVendorItemOfferIsCode) "" else scan,
            codePrefill = if (state.newVendorItemOfferIsCode) scan else "",
        )
    }

    /** Dismisses the new vendor item offer. */
    fun dismissNewVendorItemOffer() {
        _state.update { it.copy(newVendorItemOffer = null) }
    }

    fun onNewVendorItemName(value: String) = _state.update { it.withNewVendorItemName(value) }

    fun onNewVendorItemCode(value: String) {
        _state.update { it.withNewVendorItemCode(value) }
    }

    /** Sets the unit of measure of the new item. */
    fun onNewVendorItemUnit(unit: String) {
        _state.update { it.withNewVendorItemUnit(unit) }
    }

    fun beginNewVendorItemPrice() {
        _state.update { it.withNewVendorItemPriceOpened() }
    }

    /** Number pad: digit / '.' / backspace / clear / cancel / confirm. */
    fun newVendorItemPriceKey(key: String) {
        _state.update { it.withNewVendorItemPriceKey(key) }
    }

    fun newVendorItemPriceBackspace() {
        _state.update { it.withNewVendorItemPriceBackspace() }
    }

    fun newVendorItemPriceClear() = _state.update { it.withNewVendorItemPriceCleared() }

    fun cancelNewVendorItemPrice() = _state.update { it.withNewVendorItemPriceCancelled() }

    fun applyNewVendorItemPrice() {
        _state.update { it.withNewVendorItemPriceApplied() }
    }

    /**
     * A photo has been captured for the in-progress new item. [path] stays
     * pending until [onNewVendorItemPhotoChosen] commits it.
     */
    fun onNewVendorItemPhotoPending(path: String) {
        _state.update { it.withNewVendorItemPhotoPending(path) }
        persistDraft()
    }

    /**
     * Commits [path] as the retained new-item photo. Deletes the previously
     * retained photo file when replacing it.
     */
    fun onNewVendorItemPhotoChosen(path: String) {
        // The prior path is read before the update so its file can be deleted once the state no
        // longer points at it. Re-choosing the same path keeps the file.
        val prior = _state.value.newVendorItem?.photoPath
        _state.update { it.withNewVendorItemPhoto(path) }
        if (prior != null && prior != path) {
            container.deleteVendorItemPhoto(prior)
        }
        persistDraft()
    }

    /**
     * A new-item photo was abandoned. Shows [messageId] as an error status
     * when given, then deletes the pending photo file unless it is the
     * committed [NewVendorItemDraft.photoPath].
     */
    fun onNewVendorItemPhotoAbandoned(messageId: Int? = null) {
        // The pending path is captured before the update so it is still known after the photo is
        // abandoned.
        val dangling = _state.value.newVendorItem?.pendingPhotoPath
        _state.update { it.withNewVendorItemPhotoAbandoned().let { next ->
            if (messageId != null) next.copy(status = QuickReceiveStatus.error(messageId)) else next
        } }
        // The comparison uses the state after the update, so a pending path that is also the
        // committed photo is never deleted.
        if (dangling != null && dangling != _state.value.newVendorItem?.photoPath) {
            container.deleteVendorItemPhoto(dangling)
        }
    }

    /** Removes the retained new-item photo. */
    fun removeNewVendorItemPhoto() {
        val prior = _state.value.newVendorItem?.photoPath
        // The state is cleared before the file is removed, so the state never refers to a deleted
        // photo.
        _state.update { it.withNewVendorItemPhoto(null) }
        if (prior != null) container.deleteVendorItemPhoto(prior)
        persistDraft()
    }

    private companion object
}
