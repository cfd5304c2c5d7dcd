package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.ConsignmentVendorDto
import com.garnevel.core.stockops.ConsignmentVisitKind
import com.garnevel.core.stockops.toReceivable
import com.garnevel.quickreceive.R
import com.garnevel.quickreceive.di.AppContainer
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class QuickReceiveViewModel(
    private val container: AppContainer,
) {

    private val _state = MutableStateFlow(QuickReceiveUiState())
    val state: StateFlow<QuickReceiveUiState> = _state

    private companion object

    fun refreshVendors() {
        val credentials = container.stockOps.provisioningStore.credentials()
        val storeId = credentials?.storeId
        val client = container.stockOps.apiClient()
        // Both a client and a storeId are needed. Without either, no loading flag is set.
        if (client == null || storeId == null) {
            _state.update {
                it.copy(
                    status = QuickReceiveStatus.error(R.string.consignment_device_not_provisioned),
                )
            }
            return
        }

        _state.update {
            it.copy(
                loadingVendors = true,
            )
        }
        container.stockOps.scope.launch {
            runCatching { client.getVendors(storeId) }
                .onSuccess { vendors ->
                    val selectedVendor = _state.value.consignmentVisit
                        ?.let { requireOneActiveVendorOrSingle(vendors, it) }
                    _state.update {
                        // A new vendor list clears every settlement, product and count field,
                        // since they were tied to the previous vendor selection.
                        it.copy(
                            loadingVendors = false,
                            vendors = vendors,
                            selectedVendor = selectedVendor,
                            openSettlement = null,
                            openSettlementVendorSupplierId = "",
                            openSettlementError = null,
                            loadingOpenSettlement = false,
                            vendorProducts = emptyList(),
                            loadedVendorSupplierId = null,
                            vendorProductsError = false,
                            loadingVendorProducts = false,
                            countLines = emptyList(),
                            status = if (selectedVendor != null && it.consignmentVisit == ConsignmentVisitKind.Collection) {
                                // For a Collection with a vendor, the old status is cleared
                                // because loadOpenSettlement below sets its own. Otherwise the
                                // existing status is kept.
                                QuickReceiveStatus.none
                            } else {
                                it.status
                            },
                            pendingReceiverPhoto = null,
                        )
                    }
                    if (selectedVendor != null) {
                        // This reads the visit again after the update instead of using the
                        // captured copy.
                        when (_state.value.consignmentVisit) {
                            ConsignmentVisitKind.Collection -> loadOpenSettlement(selectedVendor)
                            ConsignmentVisitKind.Delivery -> Unit
                            null -> Unit
                        }
                    }
                    // Only a successful load is persisted. On failure the previous vendors stay in
                    // state and no draft is written.
                    persistDraft()
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            loadingVendors = false,
                            status = QuickReceiveStatus.error(R.string.consignment_vendors_load_failed, error.message.orEmpty()),
                        )
                    }
                }
        }
    }

    fun selectVendor(vendor: ConsignmentVendorDto) {
        // With no visit chosen, selecting a vendor is treated as a Delivery.
        val visit = _state.value.consignmentVisit ?: ConsignmentVisitKind.Delivery
        _state.update {
            it.copy(
                vendorName = vendor.name,
                selectedVendor = vendor,
                openSettlementVendorSupplierId = vendor.openSettlement?.no.orEmpty(),
                status = QuickReceiveStatus.none,
            )
        }
        when (visit) {
            ConsignmentVisitKind.Delivery -> {
                // The loading state is set before the request starts, so the Scan screen never
                // shows another supplier's products as current.
                _state.update { it.copy(screen = QuickReceiveDestination.Scan).withVendorProductsLoading() }
                loadVendorProducts(vendor.supplierId)
            }
            ConsignmentVisitKind.Collection -> loadOpenSettlement(vendor)
        }
        persistDraft()
    }

    fun refreshVendorProducts() {
        val supplierId = _state.value.selectedVendor?.supplierId ?: return
        // This blocks a second concurrent load. It is cleared only by the success or failure
        // result.
        if (_state.value.loadingVendorProducts) return
        _state.update {
            it.copy(
                loadingVendorProducts = true,
                vendorProductsError = false,
            )
        }
        loadVendorProducts(supplierId)
    }

    private fun loadVendorProducts(supplierId: UUID) {
        val client = container.stockOps.apiClient()
        if (client == null) {
            // Without a client the load is marked failed at once, so no loading flag is left set.
            _state.update { it.withVendorProductsFailed(supplierId) }
            return
        }

        container.stockOps.scope.launch {
            val result = runCatching { client.getConsignmentVendorProducts(supplierId) }
            // The request runs before update, because update may rerun its lambda when another
            // writer races it, and that would repeat the network call.
            _state.update { state ->
                if (result.isSuccess) {
                    state.withVendorProducts(
                        supplierId = supplierId,
                        products = result.getOrThrow().map { it.toReceivable() },
                    )
                } else {
                    state.withVendorProductsFailed(supplierId)
                }
            }
        }
    }

    private fun loadOpenSettlement(vendor: ConsignmentVendorDto) {
        val credentials = container.stockOps.provisioningStore.credentials()
        val storeId = credentials?.storeId
        val client = container.stockOps.apiClient()
        if (client == null || storeId == null) {
            _state.update {
                it.copy(
                    status = QuickReceiveStatus.error(R.string.consignment_device_not_provisioned),
                )
            }
            return
        }

        _state.update {
            it.copy(
                loadingOpenSettlement = true,
            )
        }
        container.stockOps.scope.launch {
            runCatching { client.getOpenSettlement(storeId, vendor.supplierId) }
                .onSuccess { settlement ->
                    _state.update {
                        it.copy(
                            loadingOpenSettlement = false,
                            openSettlement = settlement,
                            openSettlementError = null,
                            status = QuickReceiveStatus.none,
                        )
                    }
                    // Only a successful settlement load writes the draft. A failure reports
                    // through status alone.
                    persistDraft()
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            loadingOpenSettlement = false,
                            openSettlement = null,
                            status = QuickReceiveStatus.error(
                                R.string.open_settlement_load_failed,
                                error.message.orEmpty(),
                            ),
                        )
                    }
                }
        }
    }

    fun setCount(productId: UUID, field: CountField, value: BigDecimal) {
        updateCount(productId) { line -> line.set(field, value) }
    }

    private fun updateCount(
        productId: UUID,
        edit: (ConsignmentCountLineUi) -> ConsignmentCountLineUi,
    ) {
        // Every line with this productId is edited. An unknown id changes nothing, but the draft
        // is still persisted.
        _state.update { state ->
            state.copy(
                countLines = state.countLines.map { line ->
                    if (line.productId == productId) edit(line) else line
                },
            )
        }
        persistDraft()
    }

    fun postCollection() {
        // The checks must pass before the receiver is captured and the post is sent.
        if (!canPostCollection()) return
        captureReceiver()
        postCollectionNow()
    }

    private fun canPostCollection(): Boolean {
        val state = _state.value
        val credentials = container.stockOps.provisioningStore.credentials()
        val storeId = credentials?.storeId
        val client = container.stockOps.apiClient()
        // Provisioning is checked again at post time rather than relying on the earlier vendor
        // load.
        if (client == null || storeId == null) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.consignment_device_not_provisioned)) }
            return false
        }
        val vendor = state.selectedVendor
        // An empty countLines means no products were loaded.
        if (vendor == null || state.countLines.isEmpty()) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.consignment_load_before_post)) }
            return false
        }
        // Lines were loaded, but none have a count entered, which gets a different message.
        if (state.countedLines.isEmpty()) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.consignment_count_nothing_counted)) }
            return false
        }
        return true
    }

}
