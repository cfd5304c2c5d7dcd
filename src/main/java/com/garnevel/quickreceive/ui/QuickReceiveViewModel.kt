package com.garnevel.quickreceive.ui

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.core.stockops.session.StockOpsSession
import com.garnevel.quickreceive.di.AppContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the Quick Receive screen.
 */
class QuickReceiveViewModel(
  private val container: AppContainer,
) {
  private var productSearchJob: Job? = null

  /**
   * Read once when the view model is built; null credentials fall back to the default store and
   * device labels.
   */
  private val credentials: DeviceCredentials? = container.stockOps.provisioningStore.credentials()

  /** Device name, else user name, else "This device". */
  private val deviceLabel: String =
    credentials?.deviceName?.takeIf { it.isNotBlank() }
      ?: credentials?.userName?.takeIf { it.isNotBlank() }
      ?: "This device"

  private val _state =
    MutableStateFlow(
      QuickReceiveUiState(
        storeId = credentials?.storeName.orEmpty(),
        storeName = credentials?.storeName?.takeIf { it.isNotBlank() } ?: "Current store",
        deviceLabel = deviceLabel,
      ),
    )
  val state: StateFlow<QuickReceiveUiState> = _state.asStateFlow()

  init {
    // These steps run in order: the draft is decoded on top of the state that already holds the
    // rejected list, and the vendor check reads the state only after the draft is applied.
    container.stockOps.scope.launch {
      // Restore quick receives that were rejected.
      runCatching { container.rejectedQuickReceives() }
        .getOrElse { emptyList() }
        .takeIf { it.isNotEmpty() }
        ?.let { rejected -> _state.update { it.copy(rejected = rejected) } }

      // Restore a saved Quick Receive draft, if any.
      runCatching { container.loadQuickReceiveDraft() }.getOrNull()?.let { json ->
        decodeDraft(json, _state.value)?.let { _state.value = it }
      }

      // A restored consignment Scan draft carries its chosen vendor, but that
      // vendor's products still have to be loaded again.
      val draftVendor = _state.value
        .takeIf { it.destination == QuickReceiveDestination.Scan && it.consignmentDelivery }
        ?.selectedVendor
      if (draftVendor != null) {
        // Products are marked loading before the vendor's products are fetched.
        _state.update { it.withVendorProductsLoading() }
        loadVendorProducts(draftVendor.supplierId)
      }

      loadPurchaseOrders()
      // Restore parcels still waiting on an upload.
      restorePendingParcels()
      refreshPendingSyncCount()
      // Pick up the current country.
      _state.update { it.copy(country = container.stockOps.country.value) }
      loadParcels()
    }
  }

  val updateController: UpdateController
    get() = container.updateController

  val session: StockOpsSession
    get() = container.stockOps.session

  /** Restores the IDs of parcel shipments still waiting on an upload. */
  private suspend fun restorePendingParcels() {
    // A failed read counts as no pending parcels.
    val pending = runCatching { container.pendingParcelShipmentIds() }.getOrElse { emptySet() }
    // An empty set leaves the state untouched.
    if (pending.isEmpty()) return
    _state.update { it.copy(pendingParcelIds = pending) }
  }

  private companion object {
    /** Debounce for product searches, in milliseconds. */
    const val PRODUCT_SEARCH_DEBOUNCE_MS = 300L
  }
}
