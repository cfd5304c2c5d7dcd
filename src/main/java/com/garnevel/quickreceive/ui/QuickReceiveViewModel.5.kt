package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ConsignmentVisitKind
import com.garnevel.core.stockops.PaidAtDelivery
import com.garnevel.quickreceive.di.AppContainer
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Single-place business logic for Quick Receive.
 * All state lives in [state].
 */
class QuickReceiveViewModel(
    private val container: AppContainer,
) {

    private val _state = MutableStateFlow(QuickReceiveUiState())
    val state: StateFlow<QuickReceiveUiState> = _state.asStateFlow()

    // Product-search job; cancelled whenever a new search starts or a line is matched
    private var productSearchJob: Job? = null

    private companion object

    // -----------------------------------------------------------------------
    // Line matching
    // -----------------------------------------------------------------------

    private fun pickForLine(lineId: UUID, pick: MatchPick) {
        // Snapshot taken before the match is applied; the line's raw text and the supplier key
        // come from this pre-update state.
        val ui = _state.value
        val line = ui.lines.firstOrNull { it.lineId == lineId } ?: return
        // Only lines with non-blank raw product text can be remembered, and only when the user
        // opted in.
        val rememberRemotely = ui.rememberMatch && !line.rawProductText.isNullOrBlank()
        // Cancelled first so a search still in flight cannot overwrite results after the line is
        // matched.
        productSearchJob?.cancel()
        _state.update { it.withLineMatched(lineId, pick) }
        // The local match is applied and saved even if the server call below never runs or fails.
        persistDraft()
        if (!rememberRemotely) return
        val client = container.stockOps.apiClient() ?: return
        // rememberRemotely already guarantees non-blank text here, so the empty fallback only
        // satisfies the nullable type.
        val rawText = line.rawProductText ?: ""
        val supplierKey = ui.supplierKey
        // Remember the pick server-side; a failure simply counts as "not remembered"
        container.stockOps.scope.launch {
            val remembered = runCatching {
                client.rememberReceivingMatch(pick.productId, rawText, supplierKey)
            }.getOrDefault(false)
            if (remembered) {
                // Increments inside update so concurrent state changes are not lost.
                _state.update { it.copy(rememberedCount = it.rememberedCount + 1) }
            }
        }
    }

    fun incrementReturn(lineId: UUID, delta: Int) {
        _state.update { it.withReturnQuantityChanged(lineId, delta) }
        persistDraft()
    }

    fun dismissWrongTab() {
        _state.update { it.copy(wrongTabDismissed = true) }
    }

    fun removeDocumentCharge(chargeId: UUID) {
        _state.update { it.withDocumentChargeRemoved(chargeId) }
        persistDraft()
    }

    // -----------------------------------------------------------------------
    // Destination + sheet navigation
    // -----------------------------------------------------------------------

    fun moveToConsign() {
        _state.update { s ->
            s.copy(
                destination = QuickReceiveDestination.VendorPicker,
                sheet = QuickReceiveSheet.None,
                status = QuickReceiveStatus.None,
                consignmentVisit = ConsignmentVisitKind.Delivery,
                selectedVendor = null,
                vendorSearch = s.supplierName,
                wrongTabDismissed = true,
                paidAtDelivery = null,
            )
        }
        refreshVendors()
        persistDraft()
    }

    fun moveToReceive() {
        _state.update { s ->
            s.copy(
                destination = QuickReceiveDestination.Scan,
                sheet = QuickReceiveSheet.None,
                lines = s.lines.map { line ->
                    line.copy(vendorDocumentId = null)
                },
                status = QuickReceiveStatus.None,
                consignmentVisit = null,
                selectedVendor = null,
                availableVendors = emptyList(),
                wrongTabDismissed = true,
            )
        }
        persistDraft()
    }

    fun goToReceiveHome() {
        val ui = _state.value
        // A delivery with work but no vendor is continued as a normal receive
        if (ui.consignmentVisit == ConsignmentVisitKind.Delivery && ui.selectedVendor == null &&
            (ui.lines.isNotEmpty() || ui.documents.isNotEmpty())
        ) {
            // Keeps the lines and documents instead of discarding them as the reset below would.
            moveToReceive()
            return
        }
        _state.update { s ->
            if (s.consignmentVisit != null) {
                s.copy(
                    barcode = "",
                    destination = QuickReceiveDestination.Start,
                    sheet = QuickReceiveSheet.None,
                    lines = emptyList(),
                    documents = emptyList(),
                    status = QuickReceiveStatus.None,
                    consignmentVisit = null,
                    selectedVendor = null,
                    consignmentDeliveryDetail = null,
                    deliveriesList = emptyList(),
                    availableVendors = emptyList(),
                )
            } else {
                s.copy(
                    destination = QuickReceiveDestination.Start,
                    sheet = QuickReceiveSheet.None,
                    loadError = null,
                )
            }
        }
        refreshPurchaseOrders()
        persistDraft()
    }

    fun choosePaidAtDelivery(choice: PaidAtDelivery) {
        _state.update {
            it.copy(
                sheet = QuickReceiveSheet.None,
                paidAtDelivery = choice,
            )
        }
        persistDraft()
        // The sheet is closed and the choice saved before submitting.
        submit()
    }

    // -----------------------------------------------------------------------
    // Product search
    // -----------------------------------------------------------------------

    private fun searchProducts(query: String, debounce: Boolean = false) {
        productSearchJob?.cancel()
        // Queries of 0 or 1 characters clear results; the previous job is already cancelled.
        if (query.length < 2) {
            _state.update {
                it.copy(
                    productSearchResults = emptyList(),
                    isProductSearchLoading = false,
                )
            }
            return
        }
        // Without a client, the loading flag and existing results stay as they are.
        val client = container.stockOps.apiClient() ?: return
        // Results are filtered by the vendor selected when the search starts, not when it returns.
        val supplierId = _state.value.selectedVendor?.supplierId
        _state.update { it.copy(isProductSearchLoading = true) }
        productSearchJob = container.stockOps.scope.launch {
            // The delay is cancellable, so a keystroke within 300 ms cancels this job before any
            // request is sent.
            if (debounce) delay(300)
            val results = try {
                client.searchProducts(query, supplierId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                emptyList()
            }
            _state.update {
                it.copy(
                    productSearchResults = results,
                    isProductSearchLoading = false,
                )
            }
        }
    }

    // -----------------------------------------------------------------------
    // Consignment visits
    // -----------------------------------------------------------------------

    fun startConsignmentVisit(kind: ConsignmentVisitKind) {
        _state.update {
            it.copy(
                barcode = "",
                selectedPurchaseOrder = null,
                preSavedPurchaseId = null,
                receiveDate = LocalDate.now(),
                isNewOrder = false,
                destination = when (kind) {
                    ConsignmentVisitKind.Delivery -> QuickReceiveDestination.Deliveries
                    ConsignmentVisitKind.Collection -> QuickReceiveDestination.VendorPicker
                },
                lines = emptyList(),
                documents = emptyList(),
                status = QuickReceiveStatus.None,
                consignmentVisit = kind,
                selectedVendor = null,
                consignmentDeliveryDetail = null,
                deliveriesList = emptyList(),
                deliverySearch = "",
                selectedDelivery = null,
                supplierName = "",
                vendorSearch = "",
                availableVendors = emptyList(),
                isVendorsLoading = false,
            )
        }
        // Loads the list that the destination chosen above shows.
        when (kind) {
            ConsignmentVisitKind.Delivery -> refreshDeliveries()
            ConsignmentVisitKind.Collection -> refreshVendors()
        }
        persistDraft()
    }
}
