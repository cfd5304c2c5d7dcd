package com.garnevel.quickreceive.ui

import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.core.stockops.ConsignmentDeliveryDto
import com.garnevel.core.stockops.ConsignmentVisitKind
import com.garnevel.core.stockops.OffTillPayoutMethod
import com.garnevel.core.stockops.QuickReceiveMatchSuggestion
import com.garnevel.core.stockops.ReceivableProductDto
import com.garnevel.core.stockops.SettlementDetail
import com.garnevel.core.stockops.StockOpsApiClient
import com.garnevel.quickreceive.R
import com.garnevel.quickreceive.di.AppContainer
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file holds one part of QuickReceiveViewModel: the handlers that update
// the receive screen state for settlement payouts, deliveries, vendors,
// product search, matching and barcode lookup. The members below are
// declared in the other parts:
//   fun refreshDeliveries()
//   fun pickForLine(lineId: UUID, pick: MatchPick)
//   private fun searchProducts(query: String, debounce: Boolean) (debounce has a default)
//   fun refreshVendors()
//   fun persistDraft()
class QuickReceiveViewModel(
    private val container: AppContainer,
    private val credentials: DeviceCredentials,
) {
    private val _state = MutableStateFlow(QuickReceiveUiState())

    private var productSearchJob: Job? = null

    fun askForPayoutMethod(pin: String) =
        _state.update { it.copy(settlementError = null, settlementPayoutPin = pin) }

    // Needs an open settlement, the entered PIN and a provisioned client;
    // otherwise nothing happens.
    fun recordSettlementPayment(method: OffTillPayoutMethod, referenceNo: String?) {
        // The detail, PIN and client are read here, and the request uses them even if the state
        // changes while it runs.
        val detail: SettlementDetail = _state.value.openSettlementDetail ?: return
        val pin = _state.value.settlementPayoutPin ?: return
        val client: StockOpsApiClient = container.stockOps.apiClient() ?: return
        // The PIN is cleared before the request starts, so a second call finds no PIN and returns
        // at the check above; one PIN entry sends at most one payment.
        _state.update { it.copy(settlementSaving = true, settlementPayoutPin = null) }
        container.stockOps.scope.launch {
            recordSettlementPaymentRequest(client, detail, pin, method, referenceNo, this@QuickReceiveViewModel)
        }
    }

    fun onDeliveryQueryChange(value: String) = _state.update { it.copy(deliveryQuery = value) }

    fun selectDeliveryRange(range: DeliveryDateRange) {
        // Selecting the current range again does no refetch.
        if (_state.value.deliveryRange == range) return
        _state.update { it.copy(deliveryRange = range) }
        // A different range needs a fresh fetch of its deliveries.
        refreshDeliveries()
    }

    fun openDelivery(delivery: ConsignmentDeliveryDto) {
        _state.update {
            it.copy(
                openDelivery = delivery,
                sheet = QuickReceiveSheet.DeliveryDetail,
                status = QuickReceiveStatus.None,
            )
        }
    }

    // No vendor selected yet → pick one for a delivery visit. Resets the
    // vendor selection state, reloads the vendors and persists the draft.
    fun openVendorPickerForDelivery() {
        _state.update {
            it.copy(
                destination = QuickReceiveDestination.VendorPicker,
                sheet = QuickReceiveSheet.None,
                vendor = null,
                status = QuickReceiveStatus.None,
                visitKind = ConsignmentVisitKind.Delivery,
                draftId = null,
                vendorQuery = "",
                vendors = emptyList(),
                vendorsLoading = false,
            )
        }
        refreshVendors()
        persistDraft()
    }

    fun onVendorQueryChange(value: String) = _state.update { it.copy(vendorQuery = value) }

    fun openProductSearch() {
        val seed = _state.value.manualBarcode.trim()
        _state.update { withProductSearchOpened(it, seed) }
        searchProducts(seed)
    }

    fun onProductSearchQueryChange(value: String) {
        _state.update { it.copy(productSearchQuery = value) }
        // Typing searches with debounce; opening the search runs at once.
        searchProducts(value.trim(), debounce = true)
    }

    fun selectSearchedProduct(product: ReceivableProductDto) {
        // Cancels any search still pending from typing before the choice is applied.
        productSearchJob?.cancel()
        val target = _state.value.matchLineId
        // A set matchLineId means the search was opened for a line, so the product becomes that
        // line's match instead of the screen's chosen product.
        if (target != null) pickForLine(target, product.toMatchPick())
        else _state.update { withSearchedProductChosen(it, product) }
    }

    fun openMatchSheet(lineId: UUID) {
        _state.update { withMatchSheetOpened(it, lineId) }
    }

    fun setRememberMatch(value: Boolean) = _state.update { it.copy(rememberMatch = value) }

    // Picking one of a line's suggestions records it as that line's match.
    fun pickSuggestion(lineId: UUID, suggestion: QuickReceiveMatchSuggestion) {
        pickForLine(lineId, suggestion.toMatchPick())
    }

    // Confirming the top candidate = picking it (the same pickForLine path as
    // the other suggestions), with rememberMatch switched on.
    fun confirmTopSuggestion(lineId: UUID) {
        val top = _state.value.lines.firstOrNull { it.lineId == lineId }?.topSuggestion ?: return
        // Switched on before the pick, so it is already on when pickForLine runs.
        _state.update { it.copy(rememberMatch = true) }
        pickForLine(lineId, top.toMatchPick())
    }

    // Opens the product search for the line being matched, pre-filled from
    // the line's raw supplier text (or its product name when there is none).
    fun openMatchSearch() {
        val current = _state.value
        // Nothing happens when no line has the current matchLineId, including when it is null.
        val line = current.lines.firstOrNull { it.lineId == current.matchLineId } ?: return
        val seed = (line.rawProductText ?: line.productName).trim()
        _state.update {
            // matchLineId and rememberMatch are set again on top of whatever
            // withProductSearchOpened gives them, so the search stays tied to this line and keeps
            // the toggle.
            withProductSearchOpened(it, seed).copy(
                matchLineId = line.lineId,
                rememberMatch = current.rememberMatch,
            )
        }
        searchProducts(seed)
    }

    fun onMatchBarcodeChange(value: String) = _state.update { it.copy(matchBarcode = value) }

    fun matchByBarcode(value: String = _state.value.matchBarcode) {
        // The line is fixed now; the lookup result goes to this line even if the match sheet
        // changes before it returns.
        val lineId = _state.value.matchLineId ?: return
        val code = value.trim()
        
        // A blank or whitespace-only code shows an error and sends no request.
        if (code.isEmpty()) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_enter_barcode)) }
            return
        }
        
        val client = container.stockOps.apiClient()
        val storeId = container.stockOps.provisioningStore.credentials()?.storeId
        
        if (client == null || storeId == null) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_not_provisioned)) }
            return
        }
        
        _state.update {
            it.copy(
                status = QuickReceiveStatus.info(R.string.receive_status_looking_up, code),
                matchingBarcode = true,
            )
        }
        
        container.stockOps.scope.launch {
            matchByBarcodeRequest(client, code, storeId, this@QuickReceiveViewModel, lineId)
        }
    }
}
