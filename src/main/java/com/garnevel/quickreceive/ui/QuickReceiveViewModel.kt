/*
 * Drives the Quick Receive screen from one MutableStateFlow of QuickReceiveUiState. Each handler
 * either rewrites that state at once through update and copy, or launches a coroutine on the
 * stock-ops scope that calls StockOpsApiClient and folds the answer back into the state. Most
 * edits end in persistDraft, which encodes the state to JSON for the container to save, and init
 * restores that draft along with rejected receives, pending parcels and the sync count. Receives,
 * consignment deliveries and collections are posted as a QuickReceiveSubmitRequest; a receive the
 * server never saw, or refused as retryable, is queued offline instead. Top-level extension
 * functions hold the pure state transitions that the handlers call, such as merging a read slip,
 * adding scans and grouping lines for submit.
 */
package com.garnevel.quickreceive.ui

import android.util.Base64
import androidx.compose.ui.text.input.TextFieldValue
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.model.ConsignmentDocket
import com.garnevel.core.model.ConsignmentDocketLine
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.Store
import com.garnevel.core.provisioning.DeviceCredentials
import com.garnevel.core.stockops.ConsignmentCompliance
import com.garnevel.core.stockops.ConsignmentDeliveryDto
import com.garnevel.core.stockops.ConsignmentOpenSettlement
import com.garnevel.core.stockops.ConsignmentProductCreateRequest
import com.garnevel.core.stockops.ConsignmentSettlementLineDto
import com.garnevel.core.stockops.ConsignmentVendorDto
import com.garnevel.core.stockops.ConsignmentVisitKind
import com.garnevel.core.stockops.CreateAndReceiveShipmentRequest
import com.garnevel.core.stockops.CreateAndReceiveShipmentResult
import com.garnevel.core.stockops.InboundShipmentReceive
import com.garnevel.core.stockops.InboundShipmentSenderDto
import com.garnevel.core.stockops.InboundShipmentTrackingDto
import com.garnevel.core.stockops.OffTillPayoutMethod
import com.garnevel.core.stockops.OwnershipMode
import com.garnevel.core.stockops.PaidAtDelivery
import com.garnevel.core.stockops.ParcelConditionDto
import com.garnevel.core.stockops.ParcelPhotoUpload
import com.garnevel.core.stockops.QuickReceiveAttachment
import com.garnevel.core.stockops.QuickReceiveChargeKind
import com.garnevel.core.stockops.QuickReceiveDocumentAnalysisRequest
import com.garnevel.core.stockops.QuickReceiveDocumentAnalysisResult
import com.garnevel.core.stockops.QuickReceiveDocumentCharge
import com.garnevel.core.stockops.QuickReceiveDocumentKind
import com.garnevel.core.stockops.QuickReceiveDocumentPageRequest
import com.garnevel.core.stockops.QuickReceiveDocumentResult
import com.garnevel.core.stockops.QuickReceiveExpectedLine
import com.garnevel.core.stockops.QuickReceiveLine
import com.garnevel.core.stockops.QuickReceiveMatchSuggestion
import com.garnevel.core.stockops.QuickReceiveSubmitRequest
import com.garnevel.core.stockops.ReceivableProductDto
import com.garnevel.core.stockops.SettlementBucket
import com.garnevel.core.stockops.SettlementDetail
import com.garnevel.core.stockops.StockAuditScanResult
import com.garnevel.core.stockops.StockOpsApiClient
import com.garnevel.core.stockops.StockScanRetiredReason
import com.garnevel.core.stockops.SupplierOption
import com.garnevel.core.stockops.Uuid7
import com.garnevel.core.stockops.session.StockOpsSession
import com.garnevel.core.stockops.toReceivable
import com.garnevel.core.stockops.ui.PinResolution
import com.garnevel.quickreceive.R
import com.garnevel.quickreceive.di.AppContainer
import com.garnevel.quickreceive.photo.VendorItemPhotos
import com.garnevel.quickreceive.print.DocketPrintResult
import com.garnevel.quickreceive.print.messageId
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import com.garnevel.core.stockops.AiCreditStatus
import com.garnevel.core.stockops.SubmitFailureKind
import com.garnevel.core.stockops.analyzeQuickReceiveDocument
import com.garnevel.core.stockops.createConsignmentProduct
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * ViewModel for the Quick Receive screen.
 */
class QuickReceiveViewModel(
  internal val container: AppContainer,
) {
  /**
   * Holds the coroutine of the latest product search. It is cancelled before each new search and
   * whenever a result is picked or a sheet closes, so an older, slower answer cannot overwrite
   * newer results or fill a list the user has already left.
   */
  private var productSearchJob: Job? = null

  /**
   * Read once when the ViewModel is built and used only for the initial store name and
   * deviceLabel. The handlers below call provisioningStore.credentials() again on each call, so
   * they see credentials provisioned later, but these two labels do not.
   */
  private val credentials: DeviceCredentials? = container.stockOps.provisioningStore.credentials()

  /** Device name, else user name, else "This device". */
  private val deviceLabel: String =
    credentials?.deviceName?.takeIf { it.isNotBlank() }
      ?: credentials?.userName?.takeIf { it.isNotBlank() }
      ?: "This device"

  /**
   * The single source of truth for the screen. It is internal so the top-level helpers near the
   * end (postSubmitRequest, matchByBarcodeRequest, recordSettlementPaymentRequest) can write their
   * results back; every change replaces the whole QuickReceiveUiState value.
   */
  internal val _state =
    MutableStateFlow(
      QuickReceiveUiState(
        storeName = credentials?.storeName?.takeIf { it.isNotBlank() } ?: "Current store",
        deviceLabel = deviceLabel,
      ),
    )
  /**
   * Read-only view handed to the UI; collectors receive each new value that _state is set to.
   */
  val state: StateFlow<QuickReceiveUiState> = _state.asStateFlow()

  /**
   * Runs the start-up restore in a single coroutine so the steps happen in a fixed order: rejected
   * receives, the saved draft, vendor products for a restored consignment scan, purchase orders,
   * pending parcels, the sync count, the country and finally the parcel list.
   */
  init {
    // The rejected list is written before the draft is decoded. decodeDraft copies from the
    // current state, so the rejected entries survive the draft restore, and a draft that fails to
    // load or decode leaves the state as it is.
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
      // Vendor products are not written to the draft, so a restored consignment delivery that was
      // on the Scan screen comes back with its vendor but an empty product list until this reload.
      if (draftVendor != null) {
        // The loading flag is set first so the Scan screen shows a loading list rather than an
        // empty one while the request runs.
        _state.update { it.withVendorProductsLoading() }
        // loadVendorProducts applies its answer only while selectedVendor still has this
        // supplierId, so picking another vendor in the meantime discards this result.
        loadVendorProducts(draftVendor.supplierId)
      }

      // Runs after the draft restore. On an unprovisioned device, or when the orders are refused,
      // it sets an error status, which replaces a draft-restored message set just before.
      loadPurchaseOrders()
      // Restore parcels still waiting on an upload.
      restorePendingParcels()
      // A failed count read becomes zero rather than stopping the remaining restore steps.
      refreshPendingSyncCount()
      // Pick up the current country.
      _state.update { it.copy(country = container.stockOps.country.value) }
      // Last step; loadParcels catches its own exceptions, so a failure there only changes the
      // status.
      loadParcels()
    }
  }

  val updateController: UpdateController
    get() = container.updateController

  val session: StockOpsSession
    get() = container.stockOps.session

  /** Restores the IDs of parcel shipments still waiting on an upload. */
  private suspend fun restorePendingParcels() {
    // A failed read of the stored ids is treated the same as no pending parcels.
    val pending = runCatching { container.pendingParcelShipmentIds() }.getOrElse { emptySet() }
    // With nothing stored, the in-memory set is left as it is rather than cleared, so parcels
    // marked arrived during this session keep their pending mark.
    if (pending.isEmpty()) return
    // The stored ids replace the current set; they are not merged with it.
    _state.update { it.copy(parcelsPendingArrival = pending) }
  }

  private companion object {
    /** Debounce for product searches, in milliseconds. */
    const val PRODUCT_SEARCH_DEBOUNCE_MS = 300L
  }


    /** Reloads the rejected receives and the pending sync count; failures fall back to empty / zero. */
    fun refreshRejected() {
        container.stockOps.scope.launch {
            val rejected = runCatching { container.rejectedQuickReceives() }.getOrDefault(emptyList())
            val pending = runCatching { container.pendingQuickReceiveCount() }.getOrDefault(0)
            // Both values are written in one update, so the UI never shows the new rejected list
            // beside the old pending count.
            _state.update { it.copy(pendingSyncCount = pending, rejected = rejected) }
        }
    }

    /**
     * Suspending variant for code already running on the stock-ops scope, such as init; a failed
     * read counts as zero pending.
     */
    private suspend fun refreshPendingSyncCount() {
        val pending = runCatching { container.pendingQuickReceiveCount() }.getOrDefault(0)
        _state.update { it.copy(pendingSyncCount = pending) }
    }

    /**
     * The list disappears from the screen at once, while the stored copy is cleared in the
     * background. A failure of that clear is swallowed, so the entries can come back on the next
     * refreshRejected or after a restart.
     */
    fun dismissRejected() {
        _state.update { it.copy(rejected = emptyList()) }
        container.stockOps.scope.launch {
            runCatching { container.clearRejectedQuickReceives() }
        }
    }

    /**
     * Non-suspending wrapper that launches loadPurchaseOrders on the stock-ops scope.
     */
    fun refreshPurchaseOrders() {
        container.stockOps.scope.launch {
            loadPurchaseOrders()
        }
    }

    /**
     * An id that is not in the loaded purchaseOrders list is ignored. Otherwise the order replaces
     * the receive's supplier, order number and date, using the delivery date when the order has
     * one and the order date otherwise.
     */
    fun selectPurchaseOrder(purchaseOrderId: UUID) {
        val order = _state.value.purchaseOrders.firstOrNull { it.purchaseOrderId == purchaseOrderId } ?: return
        // Each order item expands through toReceiveLines with prefill off, so every line starts at
        // quantity 0 and waits for scans. Count lines and any consignment visit are dropped, since
        // this is now a purchase-order receive.
        _state.update {
            it.copy(
                supplierName = order.supplierName,
                selectedPurchaseOrderId = order.purchaseOrderId,
                selectedPurchaseOrderNo = order.no,
                documentDate = order.deliveryDate ?: order.date,
                consignmentVisit = null,
                destination = QuickReceiveDestination.Documents,
                lines = order.items.flatMap { line -> line.toReceiveLines() },
                countLines = emptyList(),
                status = QuickReceiveStatus.info(R.string.receive_status_order_selected, order.no),
            )
        }
        // Saved with the draft so a restart reopens the same order.
        persistDraft()
    }

    /**
     * Starts a receive without an order: the supplier is cleared, the date becomes today and the
     * line list is emptied. Attached documents and pending pages are not touched here.
     */
    fun startFreshReceiving() {
        _state.update {
            it.copy(
                supplierName = "",
                selectedPurchaseOrderId = null,
                selectedPurchaseOrderNo = null,
                documentDate = LocalDate.now(),
                consignmentVisit = null,
                destination = QuickReceiveDestination.Documents,
                lines = emptyList(),
                countLines = emptyList(),
                status = QuickReceiveStatus.info(R.string.receive_status_scan_document),
            )
        }
        persistDraft()
    }

    /**
     * Only a consignment delivery has a delivery docket; for any other receive the call does
     * nothing.
     */
    fun printDeliveryDocket() {
        val state = _state.value
        if (!state.consignmentDelivery) return
        // The docket number comes from postedReference, which the post results set, so it is
        // filled only after the delivery has been posted.
        printDocket(state.toDeliveryDocket())
    }

    fun printCollectionDocket() {
        val state = _state.value
        // Ignored while a post is running or outside a collection visit. A collection with nothing
        // counted shows the count instructions instead of printing an empty docket.
        if (state.busy || state.consignmentVisit != ConsignmentVisitKind.Collection) return
        if (state.countedLines.isEmpty()) {
            _state.update { it.copy(status = QuickReceiveStatus.info(R.string.consignment_count_instructions)) }
        } else {
            printDocket(state.toCollectionDocket(), collection = true)
        }
    }

    /**
     * Prints a docket for a delivery picked from the deliveries list, independent of the receive
     * being edited.
     */
    fun printDocketFor(delivery: ConsignmentDeliveryDto) {
        printDocket(delivery.toDocket())
    }




    /**
     * Prints a collection or delivery docket for the current store name and
     * records the outcome as the status.
     */
    private fun printDocket(docket: ConsignmentDocket, collection: Boolean = false) {
        // The store name is read before the coroutine starts, so the docket carries the name as it
        // was when printing was asked for.
        val storeName = _state.value.storeName
        // printReady stays true for the whole print and is cleared in the same update that shows
        // the outcome.
        _state.update { it.copy(printReady = true) }
        container.stockOps.scope.launch {
            val result = try {
                // with(docketPrinter) lets the two print calls below resolve on the printer; the
                // collection flag picks which one runs.
                with(container.docketPrinter) {
                    val store = Store(name = storeName)
                    if (collection) printCollectionDocket(docket, store)
                    else printDeliveryDocket(docket, store)
                }
            } catch (t: Throwable) {
                // Any exception from the printer becomes a Failed result carrying its message, or
                // the exception's class name when it has none, so it reaches the status the same
                // way as the other outcomes.
                DocketPrintResult.Failed(t.message ?: t.javaClass.simpleName)
            }
            _state.update {
                it.copy(
                    status = result.message(),
                    printReady = false,
                )
            }
        }
    }

    /** Whether the docket printer still needs the Bluetooth permission. */
    fun needsBluetoothPermission(): Boolean = container.docketPrinter.needsBluetoothPermission()

    /** Reloads the deliveries of the provisioned store for the selected date range. */
    fun refreshDeliveries() {
        // Credentials and the API client are read on each call; without either, no request is made
        // and busy is not set.
        val storeId = container.stockOps.provisioningStore.credentials()?.storeId
        val api = container.stockOps.apiClient()
        if (api == null || storeId == null) {
            _state.update {
                it.copy(
                    status = QuickReceiveStatus.error(R.string.consignment_device_not_provisioned),
                )
            }
            return
        }
        // The range is captured before launching, so a range change during the request starts its
        // own request instead of altering this one.
        val range = _state.value.deliveryRange
        // loadDeliveries clears busy on its success path and on its exception path.
        _state.update { it.copy(busy = true) }
        container.stockOps.scope.launch {
            loadDeliveries(api, storeId, range)
        }
    }

    fun goToSettlements() = moveTo(QuickReceiveDestination.Settlements)

    val pinLimiter: PinAttemptLimiter get() = container.pinLimiter

    fun demoRoster(): (suspend () -> List<DemoRosterRow>)? = container.stockOps.demoRoster()

    fun selectSettlementBucket(bucket: SettlementBucket) {
        // Choosing the bucket already shown does nothing.
        if (_state.value.settlementBucket == bucket) return
        // The previous bucket's rows are cleared at once so they are not shown under the new
        // bucket while it loads.
        _state.update { it.copy(settlementBucket = bucket, settlements = emptyList()) }
        refreshSettlements()
    }

    fun refreshSettlements() {
        val storeId = container.stockOps.provisioningStore.credentials()?.storeId
        val api = container.stockOps.apiClient()
        // Without credentials or a client the list is shown as offline and no request is made.
        if (api == null || storeId == null) {
            _state.update {
                it.copy(
                    settlementBusy = false,
                    settlementOffline = true,
                )
            }
            return
        }
        // The bucket is captured now; loadSettlements drops the answer when the user has switched
        // bucket by the time it arrives.
        val bucket = _state.value.settlementBucket
        _state.update { it.copy(settlementBusy = true, settlementOffline = false) }
        container.stockOps.scope.launch {
            loadSettlements(api, storeId, bucket)
        }
    }

    /** Loads the detail of one settlement. */
    fun openSettlement(id: UUID) {
        // Unlike refreshSettlements this needs only the API client, because the detail is read by
        // settlement id alone.
        val api = container.stockOps.apiClient()
        if (api == null) {
            _state.update { it.copy(settlementOffline = true) }
            return
        }
        _state.update { it.copy(settlementBusy = true) }
        container.stockOps.scope.launch {
            loadSettlement(api, id)
        }
    }

    fun closeSettlementDetail() {
        _state.update { it.copy(openSettlementDetail = null) }
    }

    fun askForPin(purpose: SettlementPinPurpose) {
        // Opening the PIN prompt clears the status so an older message is not shown beside it.
        _state.update {
            it.copy(settlementPinPurpose = purpose, status = QuickReceiveStatus.None)
        }
    }

    fun dismissPin() {
        _state.update { it.copy(settlementPinPurpose = null) }
    }

    fun dismissPayoutMethod() {
        // Closing the payout method sheet drops the stored PIN, so recordSettlementPayment returns
        // early until a PIN is entered again.
        _state.update { it.copy(settlementPayoutPin = null) }
    }

    /** Resolves an employee PIN through the stock-ops API client. */
    suspend fun resolvePin(pin: String): PinResolution =
        resolveEmployeePin(container.stockOps.apiClient(), pin)

    /**
     * Sets the receiver to the signed-in employee, or to the device label
     * when nobody is signed in.
     */
    private fun captureReceiver() {
        val employee = container.stockOps.session.employee.value
        _state.update {
            it.copy(
                receivedBy = employee?.name ?: deviceLabel,
                receivedByEmployeeId = employee?.employeeId,
            )
        }
    }




    /**
     * Moves from the PIN prompt to the payout method sheet. The PIN is kept in
     * settlementPayoutPin, which recordSettlementPayment requires before it sends anything.
     */
    fun askForPayoutMethod(pin: String) =
        _state.update { it.copy(settlementPinPurpose = null, settlementPayoutPin = pin) }

    // Needs an open settlement, the entered PIN and a provisioned client;
    // otherwise nothing happens.
    fun recordSettlementPayment(method: OffTillPayoutMethod, referenceNo: String?) {
        val detail: SettlementDetail = _state.value.openSettlementDetail ?: return
        val pin = _state.value.settlementPayoutPin ?: return
        val client: StockOpsApiClient = container.stockOps.apiClient() ?: return
        // The stored PIN is cleared before the request starts. The launched call still has it as a
        // parameter, and a second tap returns early at the PIN check above.
        _state.update { it.copy(settlementBusy = true, settlementPayoutPin = null) }
        container.stockOps.scope.launch {
            recordSettlementPaymentRequest(client, detail, pin, method, referenceNo, this@QuickReceiveViewModel)
        }
    }

    fun onDeliveryQueryChange(value: String) = _state.update { it.copy(deliveryQuery = value) }

    fun selectDeliveryRange(range: DeliveryDateRange) {
        // The same range again does nothing; otherwise the new range is stored before
        // refreshDeliveries reads it.
        if (_state.value.deliveryRange == range) return
        _state.update { it.copy(deliveryRange = range) }
        // A different range needs a fresh fetch of its deliveries.
        refreshDeliveries()
    }

    fun openDelivery(delivery: ConsignmentDeliveryDto) {
        // Only shows the delivery in the detail sheet; closeSheet clears selectedDelivery again.
        _state.update {
            it.copy(
                selectedDelivery = delivery,
                sheet = QuickReceiveSheet.DeliveryDetail,
                status = QuickReceiveStatus.None,
            )
        }
    }

    // No vendor selected yet → pick one for a delivery visit. Resets the
    // vendor selection state, reloads the vendors and persists the draft.
    fun openVendorPickerForDelivery() {
        // The vendor list is emptied and loadingVendors cleared first; refreshVendors sets
        // loadingVendors again only when the device is provisioned.
        _state.update {
            it.copy(
                destination = QuickReceiveDestination.VendorPicker,
                sheet = QuickReceiveSheet.None,
                selectedVendor = null,
                status = QuickReceiveStatus.None,
                consignmentVisit = ConsignmentVisitKind.Delivery,
                vendorQuery = "",
                vendors = emptyList(),
                loadingVendors = false,
            )
        }
        // refreshVendors only launches the load, so the draft saved on the next line records the
        // picker with no vendor chosen.
        refreshVendors()
        persistDraft()
    }

    fun onVendorQueryChange(value: String) = _state.update { it.copy(vendorQuery = value) }

    fun openProductSearch() {
        // The search starts with whatever is in the manual barcode field; searchProducts clears
        // the results instead of searching when the trimmed seed has fewer than two characters.
        val seed = _state.value.manualBarcode.trim()
        _state.update { it.withProductSearchOpened(seed) }
        searchProducts(seed)
    }

    fun onProductSearchQueryChange(value: String) {
        // The raw text is stored for the field while the trimmed text is searched after the
        // debounce delay.
        _state.update { it.copy(productSearchQuery = value) }
        searchProducts(value.trim(), debounce = true)
    }

    fun selectSearchedProduct(product: ReceivableProductDto) {
        // Any running search is cancelled first so its results cannot arrive after the choice.
        productSearchJob?.cancel()
        val target = _state.value.matchLineId
        // With a line being matched (matchLineId set, as openMatchSearch leaves it) the product
        // becomes that line's match; otherwise it goes to the quantity sheet to be added as a cart
        // line.
        if (target != null) pickForLine(target, product.toMatchPick())
        else _state.update { it.withSearchedProductChosen(product) }
    }

    fun openMatchSheet(lineId: UUID) {
        // withMatchSheetOpened prepares the match sheet for this line; the pick, barcode and
        // search paths below all act on the matchLineId it leaves in the state.
        _state.update { it.withMatchSheetOpened(lineId) }
    }

    fun setRememberMatch(value: Boolean) = _state.update { it.copy(rememberMatch = value) }

    // Picking one of a line's suggestions records it as that line's match.
    fun pickSuggestion(lineId: UUID, suggestion: QuickReceiveMatchSuggestion) {
        pickForLine(lineId, suggestion.toMatchPick())
    }

    // Confirming the top candidate = picking it (the same pickForLine path as
    // the other suggestions), with rememberMatch switched on.
    fun confirmTopSuggestion(lineId: UUID) {
        // A line that no longer exists, or has no top suggestion, leaves the state unchanged.
        val top = _state.value.lines.firstOrNull { it.lineId == lineId }?.topSuggestion ?: return
        // rememberMatch is set before pickForLine runs, because pickForLine reads it from the
        // state to decide whether to store the match on the server.
        _state.update { it.copy(rememberMatch = true) }
        pickForLine(lineId, top.toMatchPick())
    }

    // Opens the product search for the line being matched, pre-filled from
    // the line's raw supplier text (or its product name when there is none).
    fun openMatchSearch() {
        val current = _state.value
        // Without a line currently being matched nothing happens.
        val line = current.lines.firstOrNull { it.lineId == current.matchLineId } ?: return
        // For example a line with raw text " Milk 2L " seeds the search with "Milk 2L"; a line
        // without raw text uses its product name.
        val seed = (line.rawProductText ?: line.productName).trim()
        _state.update {
            // matchLineId and rememberMatch are written again on top of withProductSearchOpened,
            // so the search result still routes back to this line through selectSearchedProduct.
            it.withProductSearchOpened(seed).copy(
                matchLineId = line.lineId,
                rememberMatch = current.rememberMatch,
            )
        }
        searchProducts(seed)
    }

    fun onMatchBarcodeChange(value: String) = _state.update { it.copy(matchBarcode = value) }

    /**
     * The default reads the match sheet's barcode field, while hardware scans pass their code
     * directly. Without a line being matched nothing happens.
     */
    fun matchByBarcode(value: String = _state.value.matchBarcode) {
        val lineId = _state.value.matchLineId ?: return
        val code = value.trim()
        
        // A blank code is reported as an error before the provisioning check.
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
        
        // matchingBarcode marks the lookup as running; matchByBarcodeRequest clears it on every
        // outcome.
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


    // -----------------------------------------------------------------------
    // Line matching
    // -----------------------------------------------------------------------

    internal fun pickForLine(lineId: UUID, pick: MatchPick) {
        // The state is read once up front; the remember decision and supplierKey below come from
        // this snapshot, not from the state after the match is applied.
        val ui = _state.value
        val line = ui.lines.firstOrNull { it.lineId == lineId } ?: return
        // Only a pick made with rememberMatch on, for a line that has supplier text, is stored
        // remotely; a line without raw text has nothing for the server to remember the product by.
        val rememberRemotely = ui.rememberMatch && !line.rawProductText.isNullOrBlank()
        // Cancels a search still running so its results cannot arrive after the line is matched.
        productSearchJob?.cancel()
        // The line is matched and the draft saved before any network call, so the remote remember
        // can only add to rememberedCount and never undoes the local match.
        _state.update { it.withLineMatched(lineId, pick) }
        persistDraft()
        if (!rememberRemotely) return
        val client = container.stockOps.apiClient() ?: return
        // rememberRemotely already requires non-blank raw text, so the fallback is not reached on
        // this path.
        val rawText = line.rawProductText ?: ""
        val supplierKey = ui.supplierKey
        // Remember the pick server-side; a failure simply counts as "not remembered"
        container.stockOps.scope.launch {
            val remembered = runCatching {
                client.rememberReceivingMatch(pick.productId, rawText, supplierKey)
            }.getOrDefault(false)
            // Only a true answer counts; an exception is read as false through getOrDefault.
            if (remembered) {
                _state.update { it.copy(rememberedCount = it.rememberedCount + 1) }
            }
        }
    }

    fun incrementReturn(lineId: UUID, delta: Int) {
        // withReturnQuantityChanged applies the delta to the line's return count, and the change
        // is saved with the draft.
        _state.update { it.withReturnQuantityChanged(lineId, delta) }
        persistDraft()
    }

    fun dismissWrongTab() {
        // The flag goes into the next draft write and is restored by decodeDraft.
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
        // Turns the receive into a consignment delivery: the vendor picker opens filtered by the
        // current supplier name, a previous paid-at-delivery answer is dropped, and the scanned
        // lines stay in the state.
        _state.update { s ->
            s.copy(
                destination = QuickReceiveDestination.VendorPicker,
                sheet = QuickReceiveSheet.None,
                status = QuickReceiveStatus.None,
                consignmentVisit = ConsignmentVisitKind.Delivery,
                selectedVendor = null,
                vendorQuery = s.supplierName,
                wrongTabDismissed = true,
                paidAtDelivery = null,
            )
        }
        // Loads the vendors for the picker; with exactly one vendor, refreshVendors selects it
        // automatically.
        refreshVendors()
        persistDraft()
    }

    fun moveToReceive() {
        // Leaves consignment mode for a plain receive on the Scan screen; the lines stay, while
        // the vendor and vendor list are cleared.
        _state.update { s ->
            s.copy(
                destination = QuickReceiveDestination.Scan,
                sheet = QuickReceiveSheet.None,
                status = QuickReceiveStatus.None,
                consignmentVisit = null,
                selectedVendor = null,
                vendors = emptyList(),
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
            moveToReceive()
            return
        }
        // Leaving a consignment visit clears the whole visit (lines, documents, vendor,
        // deliveries). A plain receive only changes screen, so its lines stay as a draft.
        _state.update { s ->
            if (s.consignmentVisit != null) {
                s.copy(
                    manualBarcode = "",
                    destination = QuickReceiveDestination.Start,
                    sheet = QuickReceiveSheet.None,
                    lines = emptyList(),
                    documents = emptyList(),
                    status = QuickReceiveStatus.None,
                    consignmentVisit = null,
                    selectedVendor = null,
                    selectedDelivery = null,
                    deliveries = emptyList(),
                    vendors = emptyList(),
                )
            } else {
                s.copy(
                    destination = QuickReceiveDestination.Start,
                    sheet = QuickReceiveSheet.None,
                )
            }
        }
        // The orders are reloaded each time the start screen is shown.
        refreshPurchaseOrders()
        persistDraft()
    }

    fun choosePaidAtDelivery(choice: PaidAtDelivery) {
        // Called from the PayChoice sheet that submit opens. The choice is saved first, then
        // submit runs again and, with paidAtDelivery now set, posts straight away.
        _state.update {
            it.copy(
                sheet = QuickReceiveSheet.None,
                paidAtDelivery = choice,
            )
        }
        persistDraft()
        submit()
    }

    // -----------------------------------------------------------------------
    // Product search
    // -----------------------------------------------------------------------

    private fun searchProducts(query: String, debounce: Boolean = false) {
        // The previous search is cancelled even when this query is too short, so shortening the
        // text below two characters also stops an older search from filling the list.
        productSearchJob?.cancel()
        // For example "a" clears the results and the spinner, while "ab" starts a search.
        if (query.length < 2) {
            _state.update {
                it.copy(
                    productSearchResults = emptyList(),
                    searchingProducts = false,
                )
            }
            return
        }
        // Without an API client no search is launched.
        val client = container.stockOps.apiClient() ?: return
        // With a vendor selected the search is limited to that supplier's products; otherwise
        // supplierId is null.
        val supplierId = _state.value.selectedVendor?.supplierId
        _state.update { it.copy(searchingProducts = true) }
        productSearchJob = container.stockOps.scope.launch {
            // When debounced the coroutine waits 300 ms first; a keystroke inside that window
            // cancels this job through productSearchJob before the server is called.
            if (debounce) delay(300)
            val results = try {
                client.searchReceivableProducts(query, supplierId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                // Any other failure is shown as no results.
                emptyList()
            }
            _state.update {
                it.copy(
                    productSearchResults = results,
                    searchingProducts = false,
                )
            }
        }
    }

    // -----------------------------------------------------------------------
    // Consignment visits
    // -----------------------------------------------------------------------

    fun startConsignmentVisit(kind: ConsignmentVisitKind) {
        // Starts a consignment visit from a clean receive: order, lines, documents, vendor,
        // deliveries and search fields are reset and the date becomes today. A delivery starts on
        // the deliveries list, a collection on the vendor picker.
        _state.update {
            it.copy(
                manualBarcode = "",
                selectedPurchaseOrderId = null,
                selectedPurchaseOrderNo = null,
                documentDate = LocalDate.now(),
                destination = when (kind) {
                    ConsignmentVisitKind.Delivery -> QuickReceiveDestination.Deliveries
                    ConsignmentVisitKind.Collection -> QuickReceiveDestination.VendorPicker
                },
                lines = emptyList(),
                documents = emptyList(),
                status = QuickReceiveStatus.None,
                consignmentVisit = kind,
                selectedVendor = null,
                deliveries = emptyList(),
                deliveryQuery = "",
                selectedDelivery = null,
                supplierName = "",
                vendorQuery = "",
                vendors = emptyList(),
                loadingVendors = false,
            )
        }
        // Loads what the first screen of the chosen visit needs.
        when (kind) {
            ConsignmentVisitKind.Delivery -> refreshDeliveries()
            ConsignmentVisitKind.Collection -> refreshVendors()
        }
        persistDraft()
    }


    /**
     * Loads the consignment vendors of the provisioned store. Without credentials or a client only
     * an error status is shown and no request is made.
     */
    fun refreshVendors() {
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
                loadingVendors = true,
            )
        }
        container.stockOps.scope.launch {
            // check turns a response with success false into an exception carrying the server's
            // error text, so refusals and network failures both take the onFailure path.
            runCatching { client.getConsignmentVendors(storeId).also { check(it.success) { it.error.orEmpty() } }.vendors }
                .onSuccess { vendors ->
                    val selectedVendor = _state.value.consignmentVisit
                        ?.let { requireOneActiveVendorOrSingle(vendors, it) }
                    // Every vendor-dependent field is reset, and selectedVendor becomes the
                    // automatic choice from requireOneActiveVendorOrSingle, or null. For example a
                    // collection with five vendors, of which one has an open settlement, selects
                    // that one.
                    _state.update {
                        it.copy(
                            loadingVendors = false,
                            vendors = vendors,
                            selectedVendor = selectedVendor,
                            openSettlement = null,
                            loadingOpenSettlement = false,
                            vendorProducts = emptyList(),
                            vendorProductsFailed = false,
                            loadingVendorProducts = false,
                            countLines = emptyList(),
                            status = if (selectedVendor != null && it.consignmentVisit == ConsignmentVisitKind.Collection) {
                                // An automatic collection choice clears the status; otherwise the
                                // current status stays.
                                QuickReceiveStatus.None
                            } else {
                                it.status
                            },
                        )
                    }
                    // Only a collection loads its open settlement here. An automatically chosen
                    // delivery vendor is recorded, but the destination and the vendor products are
                    // left as they are.
                    if (selectedVendor != null) {
                        when (_state.value.consignmentVisit) {
                            ConsignmentVisitKind.Collection -> loadOpenSettlement(selectedVendor)
                            ConsignmentVisitKind.Delivery -> Unit
                            null -> Unit
                        }
                    }
                    // The draft is saved only after a successful load; a failure changes just the
                    // loading flag and the status.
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
        // A call outside any visit is handled as a delivery.
        val visit = _state.value.consignmentVisit ?: ConsignmentVisitKind.Delivery
        _state.update {
            it.copy(
                supplierName = vendor.name,
                selectedVendor = vendor,
                status = QuickReceiveStatus.None,
            )
        }
        when (visit) {
            ConsignmentVisitKind.Delivery -> {
                // A delivery moves to the Scan screen and reloads that vendor's products; the
                // loading state is set first so the previous vendor's list is not shown for the
                // new vendor.
                _state.update { it.copy(destination = QuickReceiveDestination.Scan).withVendorProductsLoading() }
                loadVendorProducts(vendor.supplierId)
            }
            ConsignmentVisitKind.Collection -> {
                // A collection moves to the Collect screen and loads the vendor's open settlement,
                // which supplies the lines to count.
                _state.update { it.copy(destination = QuickReceiveDestination.Collect) }
                loadOpenSettlement(vendor)
            }
        }
        persistDraft()
    }

    fun refreshVendorProducts() {
        // Nothing happens without a selected vendor or while a load is already running.
        val supplierId = _state.value.selectedVendor?.supplierId ?: return
        if (_state.value.loadingVendorProducts) return
        _state.update {
            it.copy(
                loadingVendorProducts = true,
                vendorProductsFailed = false,
            )
        }
        loadVendorProducts(supplierId)
    }

    /**
     * Loads a vendor's receivable products. The answer is applied only while that vendor is still
     * selected; a missing client or any failure marks the list as failed, under the same vendor
     * check.
     */
    private fun loadVendorProducts(supplierId: UUID) {
        val client = container.stockOps.apiClient()
        if (client == null) {
            _state.update { it.withVendorProductsFailed(supplierId) }
            return
        }

        container.stockOps.scope.launch {
            val result = runCatching { client.getConsignmentVendorProducts(supplierId) }
            _state.update { state ->
                if (result.isSuccess) {
                    // Each vendor product DTO is converted with toReceivable before it goes into
                    // vendorProducts.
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

    /**
     * Loads the vendor's open settlement for a collection count; without credentials or a client
     * only an error status is shown.
     */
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
            runCatching {
                // A not-found answer passes the check with no settlement, which leads to an empty
                // count list and settlement number; any other refusal becomes an exception for
                // onFailure.
                client.getOpenSettlement(storeId, vendor.supplierId)
                    .also { check(it.success || it.notFound) { it.error.orEmpty() } }
                    .settlement
            }
                .onSuccess { settlement ->
                    _state.update {
                        // Counts already entered are replaced by fresh lines built from the
                        // settlement.
                        it.copy(
                            loadingOpenSettlement = false,
                            openSettlement = settlement,
                            // The lines to count are the open settlement's, nothing counted yet.
                            countLines = settlement?.toCountLines().orEmpty(),
                            settlementNo = settlement?.no.orEmpty(),
                            status = QuickReceiveStatus.None,
                        )
                    }
                    // Saved so the collection, its count lines and its settlement number survive a
                    // restart.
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

    /**
     * Sets the given CountField of one count line through ConsignmentCountLineUi.set.
     */
    fun setCount(productId: UUID, field: CountField, value: BigDecimal) {
        updateCount(productId) { line -> line.set(field, value) }
    }

    /**
     * Applies edit to every count line with this productId. An unknown id leaves the lines
     * unchanged, though the draft is still written.
     */
    private fun updateCount(
        productId: UUID,
        edit: (ConsignmentCountLineUi) -> ConsignmentCountLineUi,
    ) {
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
        // Validates first, then records who received the count so the request carries
        // receivedByEmployeeId.
        if (!canPostCollection()) return
        captureReceiver()
        postCollectionNow()
    }

    /**
     * Checks in order: provisioning, a vendor with loaded count lines, then at least one counted
     * line. The first failing check sets its error status and stops the post.
     */
    private fun canPostCollection(): Boolean {
        val state = _state.value
        val credentials = container.stockOps.provisioningStore.credentials()
        val storeId = credentials?.storeId
        val client = container.stockOps.apiClient()
        if (client == null || storeId == null) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.consignment_device_not_provisioned)) }
            return false
        }
        val vendor = state.selectedVendor
        if (vendor == null || state.countLines.isEmpty()) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.consignment_load_before_post)) }
            return false
        }
        if (state.countedLines.isEmpty()) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.consignment_count_nothing_counted)) }
            return false
        }
        return true
    }


    /**
     * Builds and posts the collection from a fresh snapshot of the state, repeating the checks
     * against that snapshot.
     */
    private fun postCollectionNow() {
        val s = _state.value
        val provisioning = container.stockOps.provisioningStore.credentials()
        val storeId = provisioning?.storeId
        val client = container.stockOps.apiClient()
        val vendor = s.selectedVendor
        // Any failed precondition returns without posting; when canPostCollection is the one
        // failing it has already set the status.
        if (client == null || storeId == null || vendor == null || !canPostCollection()) return

        // Each call builds a fresh request with a new id from Uuid7.next(). What the vendor takes
        // back is returned stock; the count, waste and own use travel with each line.
        val request = QuickReceiveSubmitRequest(
            goodsReceivingId = Uuid7.next(),
            purchaseOrderId = null,
            purchaseOrderNo = null,
            supplierName = vendor.name,
            deliveryOrderNo = s.settlementNo.takeIf { it.isNotBlank() },
            invoiceNo = null,
            documentStoreId = null,
            storeId = storeId,
            date = s.documentDate,
            note = s.note.trim().ifEmpty { null },
            lines = s.countedLines.map { row ->
                QuickReceiveLine(
                    productId = row.productId,
                    barcode = "",
                    productCode = row.productCode,
                    productName = row.productName,
                    rawProductText = null,
                    unit = "each",
                    isNew = false,
                    quantityOrdered = BigDecimal.ZERO,
                    quantityReceived = BigDecimal.ZERO,
                    quantityReturned = row.collected,
                    unitCost = row.unitPrice,
                    wasteQuantity = row.waste,
                    ownUseQuantity = row.ownUse,
                    closingCountQuantity = row.countedBack,
                )
            },
            attachments = emptyList(),
            supplierId = vendor.supplierId,
            ownershipMode = OwnershipMode.Consignment,
            visitKind = ConsignmentVisitKind.Collection,
            receivedAt = s.receivedAt,
            receivedByEmployeeId = s.receivedByEmployeeId,
        )
        // Marks the post as in flight before launching. Every completion path below clears busy.
        _state.update {
            // The posting status shows while the request runs; each result path below replaces it.
            it.copy(
                busy = true,
                status = QuickReceiveStatus.info(R.string.consignment_posting_count),
            )
        }

        // The request and the snapshot s are fixed before launching, so edits to the count made
        // during the post do not change what is sent.
        container.stockOps.scope.launch {
            runCatching { client.submitQuickReceive(request) }
                .onSuccess { result ->
                    withContext(NonCancellable) {
                        // The enclosing NonCancellable block lets the draft and state updates
                        // finish even if the scope is cancelled after the response arrives.
                        if (result.success) {
                            // The draft is cleared only on a successful post, so a failed post
                            // keeps the entered data for a retry. The counted lines stay for the
                            // docket.
                            container.clearQuickReceiveDraft()
                            // On success the screen moves to Posted. The status reports the
                            // reference ("-" when none), the payable amount ("0" when none) and
                            // the variance units of the snapshot taken before posting.
                            _state.update {
                                it.copy(
                                    busy = false,
                                    destination = QuickReceiveDestination.Posted,
                                    postedReference = result.no.orEmpty(),
                                    payableAmount = result.consignmentPayableAmount,
                                    awaitingBackOffice = result.isSettlementAwaitingBackOffice,
                                    status = QuickReceiveStatus.info(
                                        R.string.consignment_collection_posted,
                                        result.no ?: "-",
                                        result.consignmentPayableAmount?.toPlainString() ?: "0",
                                        s.countTotals.varianceUnits.toPlainString(),
                                    ),
                                )
                            }
                        } else {
                            // The server refused the post; its error text is shown when it sent
                            // one.
                            _state.update {
                                it.copy(
                                    busy = false,
                                    status = result.error?.takeIf { e -> e.isNotBlank() }
                                        ?.let { e -> QuickReceiveStatus.error(e) }
                                        ?: QuickReceiveStatus.error(R.string.quick_receive_invoice_failed),
                                )
                            }
                        }
                    }
                }
                .onFailure {
                    // Unlike postSubmitRequest, an exception here is not queued offline; the draft
                    // stays for a retry and busy is cleared.
                    withContext(NonCancellable) {
                        _state.update {
                            it.copy(
                                busy = false,
                                status = QuickReceiveStatus.error(R.string.quick_receive_invoice_failed),
                            )
                        }
                    }
                }
        }
    }

    /** Maps a docket print result to the status shown to the user. */
    private fun DocketPrintResult.message(): QuickReceiveStatus =
        when (this) {
            is DocketPrintResult.Sent -> when (transport) {
                // The built-in printer and every other transport give different confirmation
                // texts; NoPrinter maps its reason to a message resource through messageId.
                PrinterConnectionType.BuiltIn -> QuickReceiveStatus.info(R.string.printer_docket_sent_builtin)
                else -> QuickReceiveStatus.info(R.string.printer_docket_sent_bluetooth)
            }
            is DocketPrintResult.NoPrinter -> QuickReceiveStatus.info(reason.messageId())
            is DocketPrintResult.Failed -> QuickReceiveStatus.error(R.string.printer_docket_failed, reason)
        }

    fun selectDocumentType(type: QuickReceiveDocType) {
        // The chosen type is sent as apiType with the next document analysis.
        _state.update { it.copy(documentType = type) }
        persistDraft()
    }

    fun onSupplierNameChange(value: String) {
        // withSupplierTyped also links the typed name to a loaded supplier option when it equals
        // one, ignoring case.
        _state.update { it.withSupplierTyped(value) }
        persistDraft()
    }

    fun pickSupplier(option: SupplierOption) {
        // Picking a listed supplier records its id as the scanned supplier, which
        // matchedSupplierIdForPost can attach to the post.
        _state.update { it.withSupplierPicked(option) }
        persistDraft()
    }

    /** Loads the supplier list unless it is already loading or was loaded successfully. */
    fun loadSupplierOptions() {
        val s = _state.value
        // Skipped while a load is running.
        if (s.loadingSupplierOptions) return
        // Also skipped when a list is already loaded without a failure, so repeated opens do not
        // reload it.
        if (s.supplierOptions.isNotEmpty() && !s.supplierOptionsFailed) return
        // Without a client the list is marked failed, so the next call tries again.
        val client = container.stockOps.apiClient() ?: run {
            _state.update { it.copy(supplierOptionsFailed = true) }
            return
        }
        _state.update { it.copy(loadingSupplierOptions = true, supplierOptionsFailed = false) }
        container.stockOps.scope.launch {
            // An exception or a refused answer keeps the previous list but marks it failed, so the
            // guard above lets the next call retry.
            val result = runCatching { client.getSuppliers() }.getOrNull()
            _state.update {
                it.copy(
                    supplierOptions = if (result != null && result.success) result.suppliers else it.supplierOptions,
                    loadingSupplierOptions = false,
                    supplierOptionsFailed = !(result != null && result.success),
                )
            }
        }
    }

    fun onManualBarcodeChange(value: String) {
        // The manual barcode field is not part of the draft, so no save follows.
        _state.update { it.copy(manualBarcode = value) }
    }

    fun onDocumentRefChange(value: String) {
        _state.update { it.copy(documentRef = value) }
    }

    fun setReceivedAt(value: OffsetDateTime) {
        // withReceivedAt may also move documentDate to the new day.
        _state.update { it.withReceivedAt(value) }
        persistDraft()
    }

    fun setDocumentDate(value: LocalDate) {
        // A date set by hand is no longer the one read off the slip.
        _state.update { it.copy(documentDate = value, documentDateFromSlip = false) }
        persistDraft()
    }

    fun setDocumentNumber(documentId: UUID, number: String) {
        // withDocumentNumber renames every page that shares the edited document's reference.
        _state.update { s ->
            s.copy(documents = s.documents.withDocumentNumber(documentId, number))
        }
        persistDraft()
    }

    fun onNoteChange(value: String) {
        _state.update { it.copy(note = value) }
        persistDraft()
    }




    /**
     * The new-product fields are not part of the draft, so these setters do not save.
     */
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
     * A blank or null message gives the fallback resource; any other message is shown as written.
     */
    internal fun statusOrFallback(message: String?, fallbackId: Int): QuickReceiveStatus =
        if (!message.isNullOrBlank()) QuickReceiveStatus.error(message)
        else QuickReceiveStatus.error(fallbackId)

    /**
     * Same as startFreshReceiving.
     */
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
     * QuickReceiveBack.resolve picks one action from the current state. The result is true when
     * the ViewModel handled back and false only for Exit, which leaves the back press to the
     * caller.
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
                // Only raises the prompt; discardReceive or dismissDiscardPrompt answers it.
                _state.update { it.copy(confirmDiscard = true) }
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
        // Same as a back press; its Boolean result is dropped.
        onBackPressed()
    }

    fun dismissDiscardPrompt() {
        _state.update { it.copy(confirmDiscard = false) }
    }

    fun discardReceive() {
        // Closes the prompt, then reset ends the receive and clears its draft.
        _state.update { it.copy(confirmDiscard = false) }
        reset()
    }

    /**
     * Plain navigation: sets the destination, closes any sheet and saves the draft.
     */
    private fun moveTo(destination: QuickReceiveDestination) {
        _state.update {
            it.copy(
                destination = destination,
                sheet = QuickReceiveSheet.None,
            )
        }
        persistDraft()
    }

    fun goToReview() {
        // Review needs at least one cart line; otherwise the error is shown on the current screen.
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
                status = QuickReceiveStatus.None,
            )
        }
        persistDraft()
    }

    fun analyzeDocument(fileName: String, mimeType: String, content: ByteArray) {
        // Queues one page and then reads all pending pages, including pages queued earlier. The
        // extension comes from the name: "slip.png" gives ".png" and "slip" without a dot gives
        // ".jpg".
        addDocumentPages(
            listOf(
                QuickReceivePendingDocumentPage(
                    id = Uuid7.next(),
                    fileName = fileName,
                    extension = ".${fileName.substringAfterLast('.', "jpg")}",
                    mimeType = mimeType,
                    content = content,
                ),
            ),
        )
        analyzePendingDocuments()
    }

    fun addDocumentPages(pages: List<QuickReceivePendingDocumentPage>) {
        // withPendingDocumentPages drops pages whose bytes are already queued or attached.
        _state.update { it.withPendingDocumentPages(pages) }
        persistDraft()
    }

    fun analyzePendingDocuments() {
        val storeId = container.stockOps.provisioningStore.credentials()?.storeId
        val api = container.stockOps.apiClient()
        if (api == null || storeId == null) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_not_provisioned)) }
            return
        }
        // The pages are fixed now; applyDocumentAnalysis removes only these, so pages added while
        // the read runs stay queued.
        val pages = _state.value.pendingDocumentPages
        if (pages.isEmpty()) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_add_page_first)) }
            return
        }
        val request = QuickReceiveDocumentAnalysisRequest(
            storeId = storeId,
            purchaseOrderId = _state.value.selectedPurchaseOrderId,
            documentType = _state.value.documentType.apiType,
            pages = pages.map {
                QuickReceiveDocumentPageRequest(it.fileName, it.extension, it.mimeType, it.content, it.continuesPrevious)
            },
        )
        // busy and analyzingDocument stay set until applyDocumentAnalysis or the failure branch
        // below clears them; the status shows how many pages are being read.
        _state.update {
            it.copy(
                analyzingDocument = true,
                status = QuickReceiveStatus.info(R.string.receive_status_reading_pages, pages.size.toString()),
                busy = true,
            )
        }
        container.stockOps.scope.launch {
            // Only the failure path clears analyzingDocument and busy here; a null error
            // message becomes an empty argument.
            runCatching { withContext(Dispatchers.IO) { api.analyzeQuickReceiveDocument(request) } }
                .onSuccess { applyDocumentAnalysis(it, pages) }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            analyzingDocument = false,
                            busy = false,
                            status = QuickReceiveStatus.error(R.string.receive_status_document_analysis_failed, error.message.orEmpty()),
                        )
                    }
                }
        }
    }



    /**
     * Refreshes the stock-ops AI credit balance. A failed read leaves the
     * state unchanged.
     */
    fun refreshAiCredit() {
        // Without an API client the balance is left as it is.
        val client = container.stockOps.apiClient() ?: return
        container.stockOps.scope.launch {
            val credit = runCatching { client.getAiCredit() }.getOrNull() ?: return@launch
            // compareAndSet retries with the latest value until the write lands, so a state change
            // made elsewhere between the read and the write is not lost; only aiCredit is
            // replaced.
            val flow = _state
            var value: QuickReceiveUiState
            do {
                value = flow.value
            } while (!flow.compareAndSet(value, value.copy(aiCredit = credit)))
        }
    }

    /**
     * done and newReceipt both end the receive through reset.
     */
    fun done() = reset()

    fun newReceipt() = reset()

    /* ── Barcode input ── */

    /** Resolves the barcode typed into the manual entry field. */
    fun scanManualBarcode() {
        // resolveBarcode trims the field and rejects a blank value with an error.
        resolveBarcode(_state.value.manualBarcode)
    }

    /**
     * A barcode delivered by attached hardware rather than the on-screen
     * scanner. Blank codes are ignored; the rest are routed by
     * [hardwareScanRoute] from the current state.
     */
    fun onHardwareScan(barcode: String) {
        val code = barcode.trim()
        if (code.isEmpty()) return
        // hardwareScanRoute picks the target from the current state: the line being matched, the
        // cart, the new vendor item's code, or one of three error statuses; Ignore drops the scan.
        when (_state.value.hardwareScanRoute()) {
            HardwareScanRoute.Ignore -> Unit
            HardwareScanRoute.MatchLine -> matchByBarcode(code)
            // Scans from the hardware pass fromScanner = true to the lookup.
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
        // The flag is set before the service starts, so the UI shows the scanner as connected from
        // this call on.
        _state.update { it.copy(scannerConnected = true) }
        container.scannerService.start(StartHardwareScannerHandler(this))
    }

    /**
     * Stops the scanner service, drops the hardware scan sink and clears
     * hardware scanning.
     */
    fun stopHardwareScanner() {
        // The service is stopped before the sink is removed and the flag cleared.
        container.scannerService.stop()
        container.hardwareScanSink = null
        _state.update { it.copy(scannerConnected = false) }
    }

    /**
     * Routes hardware scans to this screen while [active], and removes the
     * sink otherwise.
     */
    fun setHardwareScanActive(active: Boolean) {
        // A new handler built with this ViewModel is installed each time active is true.
        container.hardwareScanSink = if (active) SetHardwareScanActiveHandler(this) else null
    }

    /* ── New vendor-item quick create ── */

    /**
     * Opens the new vendor item sheet. [namePrefill] pre-fills the item
     * name and [codePrefill] the vendor item code. Without provisioned store
     * credentials only an error status is shown.
     */
    fun openNewVendorItem(namePrefill: String = "", codePrefill: String = "") {
        // The store id and account number are copied into the new item; saveNewVendorItem compares
        // them with the credentials at save time.
        val creds = container.stockOps.provisioningStore.credentials()
        val storeId = creds?.storeId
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
        // newVendorItemOfferIsCode decides which field the offered text fills; with no offer,
        // orEmpty gives both prefills nothing to fill.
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
        // The pending path is saved with the draft, so it is still known after a restart.
        _state.update { it.withNewVendorItemPhotoPending(path) }
        persistDraft()
    }

    /**
     * Commits [path] as the retained new-item photo. Deletes the previously
     * retained photo file when replacing it.
     */
    fun onNewVendorItemPhotoChosen(path: String) {
        // The old path is read before the update so its file can be deleted once the new one is
        // committed.
        val prior = _state.value.newVendorItem?.photoPath
        _state.update { it.withNewVendorItemPhoto(path) }
        // Choosing the same path again keeps the file.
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
        // The pending path is read before the update clears it.
        val dangling = _state.value.newVendorItem?.pendingPhotoPath
        _state.update { it.withNewVendorItemPhotoAbandoned().let { next ->
            if (messageId != null) next.copy(status = QuickReceiveStatus.error(messageId)) else next
        } }
        // The pending file is compared with the committed photo after the update and kept when
        // they are the same.
        if (dangling != null && dangling != _state.value.newVendorItem?.photoPath) {
            container.deleteVendorItemPhoto(dangling)
        }
    }

    /** Removes the retained new-item photo. */
    fun removeNewVendorItemPhoto() {
        // The old file is deleted only after the state no longer refers to it.
        val prior = _state.value.newVendorItem?.photoPath
        _state.update { it.withNewVendorItemPhoto(null) }
        if (prior != null) container.deleteVendorItemPhoto(prior)
        persistDraft()
    }




    /** Stage-guarded create submission. The Sending stage is set before the request is started. */
    fun saveNewVendorItem() {
        val entry = _state.value.newVendorItem ?: return
        // A second save while the first request runs is ignored.
        if (entry.stage == NewVendorItemStage.Sending) return
        // Only an editable stage is checked for completeness; a stage that is not editable goes on
        // to send again without this check.
        if (entry.stage.isEditable && !entry.canSave) {
            _state.update {
                it.copy(
                    status = QuickReceiveStatus.error(R.string.new_item_incomplete),
                )
            }
            return
        }

        val api = container.stockOps.apiClient()
        val provisionedCredentials = container.stockOps.provisioningStore.credentials()
        // Without a client or credentials the item is refused before sending, through
        // refuseNewVendorItemBeforeSending.
        if (api == null || provisionedCredentials == null) {
            refuseNewVendorItemBeforeSending(
                errorCode = null,
                error = QuickReceiveStatus.error(R.string.receive_status_not_provisioned),
            )
            return
        }
        // The item was opened for one store and account; when the provisioned ones differ now it
        // is refused with CLIENT_CONTEXT_CHANGED and no request is made.
        if (
            provisionedCredentials.storeId != entry.storeId ||
            provisionedCredentials.accountNo != entry.accountNo
        ) {
            refuseNewVendorItemBeforeSending(
                errorCode = "CLIENT_CONTEXT_CHANGED",
                error = newVendorItemErrorStatus("CLIENT_CONTEXT_CHANGED", null),
            )
            return
        }
        val photo = entry.photoPath?.let(::File)
        // photoRefusal gets whether the path is a file and its length and returns a refusal code
        // or null; a refused photo stops the save before any request.
        photo?.let {
            val refusalCode = NewVendorItemEntry.photoRefusal(it.isFile, it.length())
            if (refusalCode != null) {
                refuseNewVendorItemBeforeSending(
                    errorCode = refusalCode,
                    error = newVendorItemErrorStatus(refusalCode, null),
                )
                return
            }
        }

        // An Unknown stage moves to Sending by a plain copy; every other stage goes through
        // withNewVendorItemSending.
        _state.update { state ->
            val current = state.newVendorItem
            when {
                current == null -> state
                current.stage == NewVendorItemStage.Unknown ->
                    state.copy(newVendorItem = current.copy(stage = NewVendorItemStage.Sending))
                else -> state.withNewVendorItemSending()
            }
        }
        val sending = _state.value.newVendorItem ?: return
        // The request goes out only when the update above actually produced the Sending stage;
        // sending is the snapshot the request is built from.
        if (sending.stage != NewVendorItemStage.Sending) return
        // The stage from before Sending is kept to choose the stage after a failed draft write.
        val originalDraft = entry
        container.stockOps.scope.launch {
            // The draft must be saved before the create request is started.
            if (!persistDraftNow()) {
                // A failed save refuses the item with CLIENT_DRAFT_NOT_SAVED, using the stage that
                // afterDraftWriteRefusal gives for the earlier stage, and sends nothing.
                _state.update {
                    it.withNewVendorItemRefused(
                        stage = originalDraft.stage.afterDraftWriteRefusal,
                        errorCode = "CLIENT_DRAFT_NOT_SAVED",
                        error = newVendorItemErrorStatus("CLIENT_DRAFT_NOT_SAVED", null),
                        field = NewVendorItemField.None,
                    )
                }
                return@launch
            }

            val sendingPhoto = sending.photoPath?.let(::File)
            // Built from the sending snapshot; a missing price is sent as zero and a photo without
            // a known MIME type as image/jpeg.
            val request = ConsignmentProductCreateRequest(
                sending.productId,
                sending.supplierId,
                sending.storeId,
                sending.name,
                sending.code,
                sending.price ?: BigDecimal.ZERO,
                sending.unit,
                sendingPhoto,
                sendingPhoto?.let { VendorItemPhotos.mimeTypeOf(it) } ?: "image/jpeg",
            )
            val result = runCatching {
                // The create call runs on the IO dispatcher.
                withContext(Dispatchers.IO) { api.createConsignmentProduct(request) }
            }.getOrElse { failure ->
                if (failure is CancellationException) throw failure
                // The create may have gone through, so the item is marked unconfirmed.
                _state.update { it.withNewVendorItemUnconfirmed(unconfirmedStatus()) }
                persistDraftNow()
                return@launch
            }

            val created = result.product
            // A success without a product is handled like an exception and marks the item
            // unconfirmed. A refusal stores the server's error code and text with the Refused
            // stage.
            if (!result.success || created == null) {
                if (result.success) {
                    _state.update { it.withNewVendorItemUnconfirmed(unconfirmedStatus()) }
                    persistDraftNow()
                    return@launch
                }
                _state.update {
                    it.withNewVendorItemRefused(
                        stage = NewVendorItemStage.Refused,
                        errorCode = result.errorCode,
                        error = newVendorItemErrorStatus(result.errorCode, result.error),
                    )
                }
                // Each outcome is saved with persistDraftNow before the coroutine ends, so the
                // stage survives a restart.
                persistDraftNow()
                return@launch
            }

            // Record the created product, save the draft, then delete the local photo.
            _state.update { it.withNewVendorItemCreated(created) }
            persistDraftNow()
            sending.photoPath?.let(container::deleteVendorItemPhoto)
        }
    }

    /** Closes the new-item form and deletes its discardable photos. */
    fun cancelNewVendorItem() {
        // The photos to delete are collected from the state before the form is closed.
        val photosToDelete = _state.value.newVendorItemDiscardablePhotos()
        _state.update { it.withNewVendorItemClosed() }
        photosToDelete.forEach(container::deleteVendorItemPhoto)
        persistDraft()
    }

    private fun unconfirmedStatus() =
        QuickReceiveStatus.error(R.string.new_item_error_unconfirmed)

    /**
     * Used for refusals found before any request: without a form only the status is set, and an
     * existing form is refused with a stage chosen by isLocked.
     */
    private fun refuseNewVendorItemBeforeSending(
        errorCode: String?,
        error: QuickReceiveStatus,
    ) {
        _state.update { state ->
            val current = state.newVendorItem
            if (current == null) {
                state.copy(status = error)
            } else {
                state.withNewVendorItemRefused(
                    // Raised before any request is sent; a locked item becomes Unknown,
                    // any other becomes Offline.
                    stage = if (current.stage.isLocked) {
                        NewVendorItemStage.Unknown
                    } else {
                        NewVendorItemStage.Offline
                    },
                    errorCode = errorCode,
                    error = error,
                )
            }
        }
        persistDraft()
    }




    fun quantityDigit(digit: String) {
        // withQuantityDigit accepts digits only and caps the typed quantity at four digits.
        _state.update { current -> current.withQuantityDigit(digit) }
    }

    fun beginPriceEdit() {
        _state.update { current -> current.withVendorPriceEditorOpened() }
    }

    fun priceKey(key: String) {
        // The keypad buffer handles the key; with no keypad open the buffer stays null and the key
        // is ignored.
        _state.update { current -> current.copy(priceBuffer = current.priceBuffer?.key(key)) }
    }

    fun priceBackspace() {
        _state.update { current -> current.copy(priceBuffer = current.priceBuffer?.delete()) }
    }

    fun priceClear() {
        _state.update { current -> current.copy(priceBuffer = current.priceBuffer?.clear()) }
    }

    fun cancelPriceEdit() {
        // Closing the keypad discards what was typed.
        _state.update { current -> current.copy(priceBuffer = null) }
    }

    fun applyPriceEdit() {
        // withVendorPriceApplied keeps the keypad open when the typed price is not applicable.
        _state.update { current -> current.withVendorPriceApplied() }
    }

    fun editLineQuantity(lineId: UUID) {
        _state.update { current -> current.withLineQuantityEditorOpened(lineId) }
    }

    /**
     * Drops the last digit, and removing the last one leaves "0". For example "12" becomes "1" and
     * "1" becomes "0".
     */
    fun quantityBackspace() {
        _state.update { current ->
            current.copy(
                quantityText = current.quantityText.dropLast(1).ifBlank { "0" },
                quantityInputStarted = true,
            )
        }
    }

    fun clearQuantity() {
        _state.update { current -> current.copy(quantityText = "0", quantityInputStarted = true) }
    }

    fun incrementQuantity(delta: Int) {
        // The floor is 1 while adding a product and 0 while editing a line. For example text "1"
        // with delta -1 stays "1" for a new product but becomes "0" for a line; non-numeric text
        // counts as 0.
        _state.update { current ->
            val next = ((current.quantityText.toIntOrNull() ?: 0) + delta).coerceAtLeast(if (current.editingLineId == null) 1 else 0)
            current.copy(quantityText = next.toString(), quantityInputStarted = true)
        }
    }

    fun incrementLine(lineId: UUID, delta: Int) {
        // The quantity never goes below zero, and the line stays even at zero.
        _state.update { current ->
            current.copy(
                lines = current.lines.map { line ->
                    if (line.lineId != lineId) line else line.copy(quantity = (line.quantity + delta).coerceAtLeast(0))
                },
            )
        }
        persistDraft()
    }

    fun removeLine(lineId: UUID) {
        // Only the line with this id is affected; the others pass through unchanged.
        _state.update { current ->
            current.copy(lines = current.lines.mapNotNull { line ->
                when {
                    line.lineId != lineId -> line
                    // Lines that are expected (received or returned) stay, with their counts reset.
                    line.expectedQuantity > BigDecimal.ZERO || line.expectedReturnQuantity > BigDecimal.ZERO -> line.copy(quantity = 0, returnQuantity = 0)
                    else -> null
                }
            })
        }
        persistDraft()
    }

    fun decrementOrRemoveLine(lineId: UUID) {
        val current = _state.value.lines.firstOrNull { it.lineId == lineId } ?: return
        // At one or below the line goes through removeLine, which keeps an expected line at zero;
        // above one it loses a single unit.
        if (current.quantity <= 1) {
            removeLine(lineId)
        } else {
            incrementLine(lineId, -1)
        }
    }

    /**
     * Opens the quantity sheet for a product not yet in the catalogue. An empty trimmed name stops
     * with an error.
     */
    fun createNewProductAndSetQuantity() {
        val current = _state.value
        val name = current.newProductName.trim()
        if (name.isEmpty()) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_enter_product_name)) }
            return
        }
        val barcode = current.newProductBarcode.trim()
        // A blank unit becomes "each".
        val unit = current.newProductUnit.trim().ifBlank { "each" }
        // A pack size is kept only when it is above 1. "12" gives packFactor 12 with packLabel
        // "case", while "1", "0" or "abc" give packFactor 1 with no pack label.
        val packQty = current.newProductPackQty.trim().toIntOrNull()?.takeIf { it > 1 }
        // The placeholder product code uses the last six barcode characters. Barcode "0123456789012" gives
        // "NEW-789012", and a blank barcode gives "NEW-ITEM".
        _state.update {
            // The product gets a fresh Uuid7 id and zero cost and is held only as pendingProduct;
            // nothing reaches the lines until addPendingQuantity.
            it.copy(
                sheet = QuickReceiveSheet.Quantity,
                pendingProduct = PendingReceiveProduct(
                    productId = Uuid7.next(),
                    barcode = barcode,
                    productCode = "NEW-${barcode.takeLast(6).ifBlank { "ITEM" }}",
                    productName = name,
                    unit = unit,
                    unitCost = BigDecimal.ZERO,
                    isNew = true,
                    packFactor = packQty ?: 1,
                    packLabel = packQty?.let { "case" },
                ),
                quantityText = "1",
                quantityInputStarted = false,
                status = QuickReceiveStatus.None,
            )
        }
    }

    fun addPendingQuantity() {
        val current = _state.value
        // Editing an existing line takes priority: the typed quantity replaces that line's
        // quantity, zero included, and no new line is added.
        current.editingLineId?.let {
            _state.update { latest -> latest.withEditedQuantityConfirmed() }
            persistDraft()
            return
        }
        if (current.pendingProduct == null) return
        // Adding needs a whole number above zero; "0", "-2" or "abc" stop with an error.
        val quantity = current.quantityText.toIntOrNull()?.takeIf { it > 0 }
        if (quantity == null) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_quantity_positive)) }
            return
        }
        // withPendingQuantityAdded multiplies the packs by the product's pack factor before
        // adding.
        _state.update { latest -> latest.withPendingQuantityAdded(quantity) }
        persistDraft()
    }

    fun scanDocumentReference() {
        val reference = _state.value.documentRef.trim()
        // A blank reference is an error; otherwise it becomes a text document through
        // addDocumentReference.
        if (reference.isEmpty()) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_enter_reference)) }
            return
        }
        addDocumentReference(reference)
    }

    fun addPhotoAttachment(fileName: String, content: ByteArray) {
        // A blank file name gets the default "receiving-document.jpg".
        val safeName = fileName.ifBlank { "receiving-document.jpg" }
        val extension = safeName.substringAfterLast('.', "jpg").lowercase()
        val mimeType = when (extension) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            "pdf" -> "application/pdf"
            else -> "image/jpeg"
        }
        // The MIME type uses the lowercased extension, but extension keeps the original case.
        // "Scan.PNG" gives "image/png" and ".PNG", and a name without a dot gets ".jpg".
        addDocumentPages(
            listOf(
                QuickReceivePendingDocumentPage(
                    id = Uuid7.next(),
                    fileName = safeName,
                    extension = ".${safeName.substringAfterLast('.', "jpg")}",
                    mimeType = mimeType,
                    content = content,
                ),
            ),
        )
    }


    fun addLongReceiptParts(parts: List<Pair<String, ByteArray>>) {
        // An empty list adds nothing and saves nothing.
        if (parts.isEmpty()) return
        // Every part is queued as image/jpeg, and the list passes through asLongReceiptParts
        // before it is queued.
        addDocumentPages(
            parts.map { (fileName, data) ->
                val name = fileName.ifBlank { "receiving-document.jpg" }
                QuickReceivePendingDocumentPage(
                    id = Uuid7.next(),
                    fileName = name,
                    extension = "." + name.substringAfterLast('.', "jpg"),
                    mimeType = "image/jpeg",
                    content = data
                )
            }.asLongReceiptParts()
        )
    }

    fun removePendingDocumentPage(id: UUID) {
        // withoutPendingPage removes the page from the queue, and the status is cleared.
        _state.update {
            it.copy(
                pendingDocumentPages = it.pendingDocumentPages.withoutPendingPage(id),
                status = QuickReceiveStatus.None
            )
        }
        persistDraft()
    }

    fun removeDocument(id: UUID) {
        // Removes only the document with this id; other pages with the same reference stay.
        _state.update { it.copy(documents = it.documents.filterNot { document -> document.id == id }) }
        persistDraft()
    }

    fun submit() {
        if (!canSubmit()) return
        // Posts straight away unless asksHowPaid is set and no answer has been given yet; then the
        // PayChoice sheet opens and choosePaidAtDelivery calls submit again.
        if (!_state.value.asksHowPaid || _state.value.paidAtDelivery != null) {
            // The receiver is recorded at the moment of posting.
            captureReceiver()
            submitNow()
        } else {
            // Ask how the delivery was paid before posting.
            _state.update {
                it.copy(
                    sheet = QuickReceiveSheet.PayChoice,
                    status = QuickReceiveStatus.None
                )
            }
        }
    }

    /**
     * Checks in order: provisioning, at least one cart line, then no unresolved items. The first
     * failing check sets its error status.
     */
    private fun canSubmit(): Boolean {
        val state = _state.value
        val credentials = container.stockOps.provisioningStore.credentials()
        val storeId = credentials?.storeId
        if (container.stockOps.apiClient() == null || storeId == null) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_not_provisioned)) }
            return false
        }
        if (state.cartLines.isEmpty()) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_scan_one_item)) }
            return false
        }
        if (state.unresolvedCartItemCount > 0) {
            // The number of unresolved items goes into the message, so two unmatched items show
            // "2".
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
        // Re-checks with fresh credentials; a failure here posts nothing.
        if (client == null || storeId == null || !canSubmit()) return
        // First delivery-note number and first invoice number, as supplierDocumentNumbers picks
        // them.
        val documentNumbers = supplierDocumentNumbers(state.documents)
        // Each call gets a new Uuid7 id. A blank supplier name becomes "Unknown supplier", the
        // supplier id comes from the chosen vendor or else matchedSupplierIdForPost, the visit
        // kind defaults to Delivery, and toSubmitLines groups the cart lines per product.
        val request = QuickReceiveSubmitRequest(
            goodsReceivingId = Uuid7.next(),
            purchaseOrderId = state.selectedPurchaseOrderId,
            purchaseOrderNo = state.selectedPurchaseOrderNo,
            supplierName = state.supplierName.trim().ifEmpty { "Unknown supplier" },
            deliveryOrderNo = documentNumbers.first,
            invoiceNo = documentNumbers.second,
            documentStoreId = state.documents.firstOrNull()?.storeId,
            storeId = storeId,
            date = state.documentDate,
            receivedAt = state.receivedAt,
            note = state.note.trim().takeIf { it.isNotEmpty() },
            lines = state.cartLines.toSubmitLines(),
            attachments = state.documents.toSubmitAttachments(),
            supplierId = state.selectedVendor?.supplierId ?: state.matchedSupplierIdForPost(),
            ownershipMode = if (state.isConsignment) OwnershipMode.Consignment else OwnershipMode.Purchased,
            visitKind = state.consignmentVisit ?: ConsignmentVisitKind.Delivery,
            receivedByEmployeeId = state.receivedByEmployeeId,
            paidAtDelivery = state.paidAtDeliveryForPost.first,
            paidAmount = state.paidAtDeliveryForPost.second,
            documentCharges = state.documentChargesForPost()
        )
        // busy stays set until postSubmitRequest posts, queues or shows a refusal.
        _state.update {
            it.copy(status = QuickReceiveStatus.info(R.string.receive_status_posting), busy = true)
        }
        container.stockOps.scope.launch {
            postSubmitRequest(client, request, this@QuickReceiveViewModel)
        }
    }

    /**
     * The String and resource overloads wrap the message as an info status.
     */
    internal suspend fun queueOffline(request: QuickReceiveSubmitRequest, message: String) = queueOffline(request, QuickReceiveStatus.info(message))

    internal suspend fun queueOffline(request: QuickReceiveSubmitRequest, messageId: Int) = queueOffline(request, QuickReceiveStatus.info(messageId))

    // Stores the receive for a later sync and shows it as posted under a pending number.
    internal suspend fun queueOffline(request: QuickReceiveSubmitRequest, queuedStatus: QuickReceiveStatus) {
        // The receive is stored for a later sync first; the draft of the captured receive is then
        // cleared.
        val clientId = container.enqueueQuickReceive(request)
        clearCapturedReceiveDraft()
        // The pending reference uses the last eight characters of the client id in upper case, so
        // an id ending "9f3c2a7b" shows "PENDING-9F3C2A7B".
        _state.update {
            it.copy(
                pendingSyncCount = it.pendingSyncCount + 1,
                destination = QuickReceiveDestination.Posted,
                postedReference = "PENDING-${clientId.takeLast(8).uppercase()}",
                status = queuedStatus,
                busy = false
            )
        }
    }


    /**
     * Looks a barcode up in the store through resolveBarcodeLookup; a blank value or a missing
     * client or store id only sets an error status.
     */
    private fun resolveBarcode(value: String, fromScanner: Boolean = false) {
        val barcode = value.trim()
        if (barcode.isEmpty()) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_enter_barcode)) }
            return
        }

        val client = container.stockOps.apiClient()
        // Provisioning is re-read on every lookup.
        val storeId = container.stockOps.provisioningStore.credentials()?.storeId
        if (client == null || storeId == null) {
            _state.update { it.copy(status = QuickReceiveStatus.error(R.string.receive_status_not_provisioned)) }
            return
        }

        // isResolvingBarcode is set before the launch, and each outcome of the lookup clears it
        // again.
        _state.update {
            it.copy(status = QuickReceiveStatus.info(R.string.receive_status_looking_up, barcode), isResolvingBarcode = true)
        }

        container.stockOps.scope.launch {
            resolveBarcodeLookup(client, barcode, storeId, this@QuickReceiveViewModel, fromScanner)
        }
    }

    /**
     * Opens the new-product sheet for a barcode the lookup did not find; a non-blank reason is
     * shown as info, and isResolvingBarcode is cleared.
     */
    internal fun openNewProductSheet(barcode: String, reason: String? = null) {
        _state.update {
            it.copy(
                sheet = QuickReceiveSheet.NewProduct,
                newProductBarcode = barcode,
                newProductName = "",
                newProductUnit = "each",
                status = reason?.takeIf(String::isNotBlank)?.let { message -> QuickReceiveStatus.info(message) } ?: QuickReceiveStatus.None,
                isResolvingBarcode = false,
            )
        }
    }

    /**
     * Attach a delivery-note reference to the current receipt as an empty text document
     * and clear the reference input.
     */
    private fun addDocumentReference(ref: String) {
        val clean = ref.trim()
        if (clean.isEmpty()) return
        // For example the reference "DN-123" adds a delivery note titled "DN-123" with the file
        // name "DN-123.txt" and no content.
        _state.update {
            it.copy(
                documentRef = "",
                documents = it.documents + QuickReceiveDocumentUi(
                    id = Uuid7.next(),
                    type = QuickReceiveDocType.DeliveryNote,
                    ref = clean,
                    title = clean,
                    fileName = "$clean.txt",
                    extension = ".txt",
                    mimeType = "text/plain",
                    content = ByteArray(0),
                ),
                status = QuickReceiveStatus.info(R.string.receive_status_document_added, clean),
            )
        }
        persistDraft()
    }

    // ------------------------------------------------------------------
    // Parcels
    // ------------------------------------------------------------------

    fun goToParcels() {
        // The parcel list is reloaded each time the screen opens.
        moveTo(QuickReceiveDestination.Parcels)
        container.stockOps.scope.launch { loadParcels() }
    }

    fun refreshParcels() {
        container.stockOps.scope.launch {
            // Pending ids are restored before the list is read, so parcels still queued show as
            // pending.
            restorePendingParcels()
            loadParcels()
        }
    }

    /**
     * Reads the store's inbound shipments into parcels.
     */
    private suspend fun loadParcels() {
        val storeId = container.stockOps.provisioningStore.credentials()?.storeId
        val client = container.stockOps.apiClient()
        // loadingParcels is cleared here so an unprovisioned device never shows a stuck spinner.
        if (client == null || storeId == null) {
            _state.update {
                it.copy(loadingParcels = false, status = QuickReceiveStatus.error(R.string.receive_status_not_provisioned))
            }
            return
        }
        _state.update { it.copy(loadingParcels = true) }
        try {
            val res = client.getInboundShipments(storeId)
            // A refused answer keeps the previous list and shows the server's error, or
            // parcels_load_failed when it sent none.
            _state.update {
                it.copy(
                    parcels = if (res.success) res.shipments else it.parcels,
                    loadingParcels = false,
                    status = if (res.success) it.status else statusOrFallback(res.error, R.string.parcels_load_failed),
                )
            }
        } catch (e: Exception) {
            // An exception also keeps the list, with the connection message as fallback.
            _state.update {
                it.copy(loadingParcels = false, status = statusOrFallback(e.message, R.string.parcels_load_connection))
            }
        }
    }


    /**
     * Mark [inboundShipmentId] arrived, keeping its [note] and any taken [photoPaths]. The enqueue
     * runs on the stock-ops scope so the call returns at once; the parcel is un-marked if queuing fails.
     */
    fun receiveParcel(
        inboundShipmentId: UUID,
        condition: ParcelConditionDto,
        note: String?,
        photoPaths: List<String>,
    ) {
        val current = _state.value
        // A parcel already pending arrival is ignored, so a double tap queues it once.
        if (inboundShipmentId in current.parcelsPendingArrival) return
        val trimmedNote = note?.trim()?.takeIf { it.isNotEmpty() }
        // The signed-in employee and the time are taken at the tap, not when the queue sends the
        // receive.
        val employeeId = container.stockOps.session.employee.value?.employeeId
        val receive = InboundShipmentReceive(
            inboundShipmentId = inboundShipmentId,
            condition = condition,
            note = trimmedNote,
            employeeId = employeeId,
            at = OffsetDateTime.now(),
        )
        // The parcel is marked pending before the enqueue finishes, so the screen updates at once.
        _state.update {
            it.copy(
                parcelsPendingArrival = it.parcelsPendingArrival + inboundShipmentId,
                status = QuickReceiveStatus.info(R.string.parcels_marked_arrived),
            )
        }
        container.stockOps.scope.launch {
            // Enqueue in the background; on failure, un-mark the parcel and report it.
            val enqueued = container.enqueueParcelReceive(receive, photoPaths)
            // When the enqueue reports failure the mark is removed, so the parcel can be received
            // again.
            if (!enqueued) {
                _state.update {
                    it.copy(
                        parcelsPendingArrival = it.parcelsPendingArrival - inboundShipmentId,
                        status = QuickReceiveStatus.error(R.string.parcels_queue_failed),
                    )
                }
            }
        }
    }

    /** Create + receive a vendor parcel in one shot. Photos upload with the same call. */
    fun createAndReceiveParcel(
        carrier: String,
        trackingNumber: String,
        senderName: String,
        condition: ParcelConditionDto,
        note: String?,
        photoPaths: List<String>,
    ) {
        val storeId = container.stockOps.provisioningStore.credentials()?.storeId
        val client = container.stockOps.apiClient()
        // Both the store id and an API client are required. Without them nothing is launched and
        // busy is never set.
        if (storeId == null || client == null) {
            _state.update {
                it.copy(status = QuickReceiveStatus.error(R.string.receive_status_not_provisioned))
            }
            return
        }
        // busy is set inside the coroutine and cleared on both result branches.
        container.stockOps.scope.launch {
            _state.update {
                it.copy(
                    busy = true,
                    status = QuickReceiveStatus.info(R.string.receive_status_creating_parcel),
                )
            }
            // Photos are read before the request is built; unreadable ones are dropped.
            val photos = readParcelPhotos(photoPaths)
            val request = CreateAndReceiveShipmentRequest(
                storeId = storeId,
                sender = InboundShipmentSenderDto(name = senderName.trim(), skinVariant = "generic"),
                carrier = carrier.trim(),
                tracking = InboundShipmentTrackingDto(
                    trackingNumber = trackingNumber.trim(),
                    provider = carrier.trim(),
                ),
                condition = condition,
                photos = photos,
                receiveNote = note?.trim()?.takeIf { it.isNotEmpty() },
                changedByEmployeeId = container.stockOps.session.employee.value?.employeeId,
            )
            when (val result = client.createAndReceiveInboundShipment(request)) {
                is CreateAndReceiveShipmentResult.Success -> {
                    _state.update {
                        it.copy(
                            busy = false,
                            status = QuickReceiveStatus.info(R.string.parcel_saved_and_received),
                        )
                    }
                    // The list is read again, so it shows the parcel as received.
                    loadParcels()
                }
                is CreateAndReceiveShipmentResult.Failure -> {
                    _state.update {
                        it.copy(
                            busy = false,
                            status = QuickReceiveStatus.error(R.string.parcel_save_failed, result.error),
                        )
                    }
                }
            }
        }
    }

    /**
     * Read each captured photo file into base64 for upload, dropping any that are missing, empty
     * or unreadable.
     */
    internal fun readParcelPhotos(paths: List<String>): List<ParcelPhotoUpload> =
        paths.mapNotNull { path ->
            val file = File(path)
            // Missing and empty files are skipped, and any read or encode error drops that photo
            // through runCatching.
            if (!file.exists() || file.length() == 0L) return@mapNotNull null
            runCatching {
                ParcelPhotoUpload(
                    contentBase64 = java.util.Base64.getEncoder().encodeToString(file.readBytes()),
                    extension = ".jpg", // Always sent as JPEG.
                    fileName = file.name,
                )
            }.getOrNull()
        }

    /**
     * Loads the purchase orders offered on the start screen.
     */
    private suspend fun loadPurchaseOrders() {
        val storeId = container.stockOps.provisioningStore.credentials()?.storeId
        val client = container.stockOps.apiClient()
        if (client == null || storeId == null) {
            _state.update {
                it.copy(
                    loadingPurchaseOrders = false,
                    status = QuickReceiveStatus.error(R.string.receive_status_not_provisioned),
                )
            }
            return
        }

        _state.update { current ->
            current.copy(
                loadingPurchaseOrders = true,
            )
        }

        try {
            val result = client.getQuickReceiveOptions(storeId)
            _state.update { current ->
                current.copy(
                    purchaseOrders = if (result.success) {
                        result.purchaseOrders
                    } else {
                        // A refused answer empties the list, unlike the parcel and delivery
                        // loaders, which keep the previous one.
                        emptyList()
                    },
                    loadingPurchaseOrders = false,
                    status = if (result.success) {
                        current.status
                    } else {
                        statusOrFallback(
                            result.error,
                            R.string.receive_status_orders_failed,
                        )
                    },
                )
            }
        } catch (ex: Exception) {
            // An exception keeps the current list and shows a connection message.
            _state.update { current ->
                current.copy(
                    loadingPurchaseOrders = false,
                    status = statusOrFallback(
                        ex.message,
                        R.string.receive_status_orders_failed_connection,
                    ),
                )
            }
        }
    }

    /**
     * Ends the receive: the state is rebuilt, vendor item photos are swept against what the new
     * state retains, the draft is cleared and the orders reloaded.
     */
    private fun reset() {
        val current = _state.value
        // The state is rebuilt through withReceiveFinished.
        _state.value = current.withReceiveFinished(deviceLabel)
        // sweepVendorItemPhotos receives the photo paths that the new state still retains.
        container.sweepVendorItemPhotos(_state.value.retainedVendorItemPhotos())
        // Clear the stashed receive draft in the background.
        container.stockOps.scope.launch { clearCapturedReceiveDraft() }
        // The start screen lists only orders not yet received.
        refreshPurchaseOrders()
    }


    /**
     * The JSON is built synchronously from the state at this moment and only the save runs in the
     * background; a failed save is not reported.
     */
    internal fun persistDraft() {
        val json = encodeDraft(_state.value)
        container.stockOps.scope.launch { container.saveQuickReceiveDraft(json) }
    }

    /**
     * Suspending save that reports whether it succeeded, for steps that must not continue until
     * the draft is on disk.
     */
    private suspend fun persistDraftNow(): Boolean = runCatching {
        container.saveQuickReceiveDraft(encodeDraft(_state.value))
    }.isSuccess

    /** After a receive is captured, save what is left of the draft, or clear it when nothing is left. */
    internal suspend fun clearCapturedReceiveDraft() {
        // draftAfterReceiveCaptured gives null when nothing of the draft is left after the
        // capture.
        val nextState = _state.value.draftAfterReceiveCaptured()
        if (nextState == null) {
            container.clearQuickReceiveDraft()
        } else {
            container.saveQuickReceiveDraft(encodeDraft(nextState))
        }
    }

    /** Serialise the working draft (lines, attached files + their bytes) to a JSON blob. */
    private fun encodeDraft(s: QuickReceiveUiState): String {
        // A state whose hasPersistableDraft is false returns early without building any JSON.
        if (!s.hasPersistableDraft) return ""
        // Enums are stored by name, BigDecimals as plain strings and dates as ISO text;
        // decodeDraft reads each key back.
        return org.json.JSONObject()
            .put("newVendorItem", s.newVendorItem?.toJson())
            .put("receivedAt", s.receivedAt.toString())
            .put("destination", s.destination.name)
            .put("selectedPurchaseOrderId", s.selectedPurchaseOrderId?.toString())
            .put("selectedPurchaseOrderNo", s.selectedPurchaseOrderNo)
            .put("supplierName", s.supplierName)
            .put("documentDate", s.documentDate.toString())
            .put("documentDateFromSlip", s.documentDateFromSlip)
            .put("documentType", s.documentType.name)
            .put("note", s.note)
            .put("consignmentVisit", s.consignmentVisit?.name)
            .put("supplierKey", s.supplierKey)
            .put("scannedSupplierId", s.scannedSupplierId?.toString())
            .put("scannedSupplierName", s.scannedSupplierName)
            .put("documentKind", s.documentKind?.name)
            .put("documentTotal", s.documentTotal?.toPlainString())
            .put(
                "documentCharges",
                org.json.JSONArray().apply {
                    // Each slip charge keeps its id, so removeDocumentCharge after a restart still
                    // targets the same row.
                    s.documentCharges.forEach { row ->
                        put(
                            org.json.JSONObject()
                                .put("id", row.id.toString())
                                .put("description", row.charge.description)
                                .put("kind", row.charge.kind.name)
                                .put("rate", row.charge.rate?.toPlainString())
                                .put("taxableAmount", row.charge.taxableAmount?.toPlainString())
                                .put("amount", row.charge.amount.toPlainString()),
                        )
                    }
                },
            )
            .put("wrongTabDismissed", s.wrongTabDismissed)
            .put("paidAtDelivery", s.paidAtDelivery?.wire)
            .put("rememberedCount", s.rememberedCount)
            .put("settlementNo", s.settlementNo)
            .put("payableAmount", s.payableAmount?.toPlainString())
            .put("selectedVendor", s.selectedVendor?.let { vendor -> org.json.JSONObject()
                .put("supplierId", vendor.supplierId.toString())
                .put("name", vendor.name).put("code", vendor.code).put("telephone", vendor.telephone)
                .put("imageStoreId", vendor.imageStoreId)
                .put("vendorSharePercent", vendor.vendorSharePercent.toPlainString())
                .put("settlementCadence", vendor.settlementCadence)
                .put("compliance", vendor.compliance.name)
                .put("documentCount", vendor.documentCount)
                .put("expiringSoonCount", vendor.expiringSoonCount)
                .put("expiredCount", vendor.expiredCount)
                .put("nextExpiry", vendor.nextExpiry?.toString()) })
            .put("openSettlement", s.openSettlement?.let { ledger -> org.json.JSONObject()
                .put("consignmentSettlementId", ledger.consignmentSettlementId.toString())
                .put("no", ledger.no)
                .put("supplierId", ledger.supplierId.toString())
                .put("supplierName", ledger.supplierName)
                .put("supplierCode", ledger.supplierCode)
                .put("status", ledger.status)
                .put("vendorSharePercent", ledger.vendorSharePercent.toPlainString())
                .put("openedAt", ledger.openedAt) })
            .put("countLines", org.json.JSONArray().apply {
                // Count lines are stored in full: the settlement figures and what has been
                // counted.
                s.countLines.forEach { line ->
                    put(org.json.JSONObject()
                        .put("productId", line.productId.toString())
                        .put("productCode", line.productCode)
                        .put("productName", line.productName)
                        .put("deliveredQuantity", line.deliveredQuantity.toPlainString())
                        .put("returnedQuantity", line.returnedQuantity.toPlainString())
                        .put("expectedRemainingQuantity", line.expectedRemainingQuantity.toPlainString())
                        .put("posSoldQuantity", line.posSoldQuantity.toPlainString())
                        .put("unitPrice", line.unitPrice.toPlainString())
                        .put("vendorSharePercent", line.vendorSharePercent.toPlainString())
                        .put("countedBack", line.countedBack.toPlainString())
                        .put("collected", line.collected.toPlainString())
                        .put("waste", line.waste.toPlainString())
                        .put("ownUse", line.ownUse.toPlainString())
                        .put("counted", line.counted)
                        .put("isUndelivered", line.isUndelivered)
                        .put("isUndeliveredAccepted", line.isUndeliveredAccepted))
                }
            })
            .put("lines", org.json.JSONArray().apply {
                // unitCost and expectedQuantity go in as numbers; decodeDraft reads them back
                // through optString and toBigDecimalOrNull.
                s.lines.forEach { line ->
                    put(org.json.JSONObject()
                        .put("productId", line.productId.toString())
                        .put("barcode", line.barcode)
                        .put("productCode", line.productCode)
                        .put("productName", line.productName)
                        .put("rawProductText", line.rawProductText)
                        .put("unit", line.unit)
                        .put("unitCost", line.unitCost)
                        .put("expectedQuantity", line.expectedQuantity)
                        .put("quantity", line.quantity)
                        .put("isNew", line.isNew)
                        .put("kind", line.kind.name)
                        .put("matchStatus", line.matchStatus)
                        .put("lineId", line.lineId.toString())
                        .put("sellingPrice", line.sellingPrice?.toPlainString())
                        .put("vendorSellingPrice", line.vendorSellingPrice?.toPlainString())
                        .put("returnQuantity", line.returnQuantity)
                        .put("expectedReturnQuantity", line.expectedReturnQuantity.toPlainString())
                        .put("catalogueCost", line.catalogueCost?.toPlainString())
                        .put("matchScore", line.matchScore)
                        .put("suggestions", org.json.JSONArray().apply {
                            // Match suggestions are stored so the match sheet still works after a
                            // restart.
                            line.suggestions.forEach { c ->
                                put(org.json.JSONObject()
                                    .put("productId", c.productId.toString())
                                    .put("code", c.code).put("name", c.name)
                                    .put("score", c.score)
                                    .put("reasons", org.json.JSONArray(c.reasons))
                                    .put("unitCost", c.unitCost.toPlainString())
                                    .put("sellingPrice", c.sellingPrice?.toPlainString()))
                            }
                        }))
                }
            })
            .put("documents", org.json.JSONArray().apply {
                // Document bytes are stored as Base64 with NO_WRAP, so the draft grows with every
                // attached photo.
                s.documents.forEach { d ->
                    put(org.json.JSONObject()
                        .put("id", d.id.toString())
                        .put("type", d.type.name)
                        .put("title", d.title)
                        .put("ref", d.ref)
                        .put("fileName", d.fileName)
                        .put("extension", d.extension)
                        .put("mimeType", d.mimeType)
                        .put("storeId", d.storeId)
                        .put(
                            "contentBase64",
                            android.util.Base64.encodeToString(
                                d.content,
                                android.util.Base64.NO_WRAP,
                            ),
                        ))
                }
            })
            .put("pendingDocumentPages", org.json.JSONArray().apply {
                s.pendingDocumentPages.forEach {
                    // Pending pages use their own toDraftJson with the same Base64 encoding.
                    put(it.toDraftJson { bytes -> android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP) })
                }
            })
            .toString()
    }



    /**
     * Rebuilds the state from a saved draft on top of base. Any exception, such as a malformed
     * UUID or a count-line number BigDecimal cannot parse, makes the whole result null, and init
     * then keeps the current state.
     */
    private fun decodeDraft(json: String, base: QuickReceiveUiState): QuickReceiveUiState? =
        runCatching {
            val root = JSONObject(json)
            // The decoded lines pass through mergeReturnRows.
            val lines = root.optJSONArray("lines").mapObjects { line ->
                QuickReceiveLineUi(
                    productId = UUID.fromString(line.getString("productId")),
                    barcode = line.optString("barcode"),
                    productCode = line.optString("productCode"),
                    productName = line.optString("productName"),
                    rawProductText = line.optStringOrNull("rawProductText"),
                    unit = line.optString("unit", "each"),
                    unitCost = line.optString("unitCost", "0").toBigDecimalOrNull() ?: BigDecimal.ZERO,
                    expectedQuantity = line.optString("expectedQuantity", "0").toBigDecimalOrNull() ?: BigDecimal.ZERO,
                    quantity = line.optInt("quantity", 0).coerceAtLeast(0),
                    isNew = line.optBoolean("isNew", false),
                    kind = runCatching {
                        // An unknown or missing kind becomes Receive.
                        QuickReceiveLineKind.valueOf(line.optString("kind", QuickReceiveLineKind.Receive.name))
                    }.getOrDefault(QuickReceiveLineKind.Receive),
                    matchStatus = line.optString("matchStatus", "Matched"),
                    lineId = line.optString("lineId").takeIf { it.isNotBlank() }?.let(UUID::fromString) ?: Uuid7.next(),
                    sellingPrice = line.optStringOrNull("sellingPrice")?.toBigDecimalOrNull(),
                    vendorSellingPrice = line.optStringOrNull("vendorSellingPrice")?.toBigDecimalOrNull(),
                    returnQuantity = line.optInt("returnQuantity", 0).coerceAtLeast(0),
                    expectedReturnQuantity = line.optString("expectedReturnQuantity", "0").toBigDecimalOrNull() ?: BigDecimal.ZERO,
                    catalogueCost = line.optStringOrNull("catalogueCost")?.toBigDecimalOrNull(),
                    matchScore = if (line.has("matchScore") && !line.isNull("matchScore")) {
                        // matchScore stays null when the key is missing or JSON null, so no score
                        // and a score of 0 stay distinct.
                        line.optInt("matchScore")
                    } else {
                        null
                    },
                    suggestions = line.optJSONArray("suggestions").mapObjects { suggestion ->
                        QuickReceiveMatchSuggestion(
                            productId = UUID.fromString(suggestion.getString("productId")),
                            code = suggestion.optString("code"),
                            name = suggestion.optString("name"),
                            score = suggestion.optInt("score", 0),
                            reasons = suggestion.optJSONArray("reasons")?.let { reasons ->
                                (0 until reasons.length()).mapNotNull { reasons.optString(it).ifBlank { null } }
                            }.orEmpty(),
                            unitCost = suggestion.optString("unitCost", "0").toBigDecimalOrNull() ?: BigDecimal.ZERO,
                            sellingPrice = suggestion.optStringOrNull("sellingPrice")?.toBigDecimalOrNull(),
                        )
                    },
                )
            }.mergeReturnRows()
            // An unknown document type becomes DeliveryNote.
            val documents = root.optJSONArray("documents").mapObjects { document ->
                QuickReceiveDocumentUi(
                    id = UUID.fromString(document.getString("id")),
                    type = runCatching { QuickReceiveDocType.valueOf(document.optString("type")) }
                        .getOrDefault(QuickReceiveDocType.DeliveryNote),
                    title = document.optString("title"),
                    ref = document.optStringOrNull("ref"),
                    fileName = document.optString("fileName", "DN/Invoice photo"),
                    extension = document.optStringOrNull("extension"),
                    mimeType = document.optString("mimeType", "image/jpeg"),
                    storeId = document.optStringOrNull("storeId"),
                    content = document.optString("contentBase64").let {
                        // A document without stored content gets an empty byte array.
                        if (it.isBlank()) ByteArray(0) else android.util.Base64.decode(it, android.util.Base64.NO_WRAP)
                    },
                )
            }
            // withRollStartsRepaired runs over the decoded pending pages.
            val pendingDocumentPages = root.optJSONArray("pendingDocumentPages").mapObjects { page ->
                pendingDocumentPageFromDraft(page) { android.util.Base64.decode(it, android.util.Base64.NO_WRAP) }
            }.withRollStartsRepaired()
            // complianceWarnings and openSettlement are not stored, so a restored vendor has none.
            val selectedVendor = root.optJSONObject("selectedVendor")?.let { vendor ->
                ConsignmentVendorDto(
                    supplierId = UUID.fromString(vendor.getString("supplierId")),
                    name = vendor.optString("name"),
                    code = vendor.optString("code"),
                    telephone = vendor.optStringOrNull("telephone"),
                    imageStoreId = vendor.optStringOrNull("imageStoreId"),
                    vendorSharePercent = BigDecimal(vendor.optString("vendorSharePercent", "100")),
                    settlementCadence = vendor.optStringOrNull("settlementCadence"),
                    compliance = runCatching {
                        ConsignmentCompliance.valueOf(vendor.optString("compliance"))
                    }.getOrDefault(ConsignmentCompliance.Unknown),
                    documentCount = vendor.optInt("documentCount"),
                    expiringSoonCount = vendor.optInt("expiringSoonCount"),
                    expiredCount = vendor.optInt("expiredCount"),
                    nextExpiry = vendor.optStringOrNull("nextExpiry")?.let(LocalDate::parse),
                    complianceWarnings = emptyList(),
                    openSettlement = null,
                )
            }
            // Count quantities go through the BigDecimal constructor, so a malformed number drops
            // the whole draft.
            val countLines = root.optJSONArray("countLines").mapObjects { line ->
                ConsignmentCountLineUi(
                    productId = UUID.fromString(line.getString("productId")),
                    productCode = line.optString("productCode"),
                    productName = line.optString("productName"),
                    deliveredQuantity = BigDecimal(line.optString("deliveredQuantity", "0")),
                    returnedQuantity = BigDecimal(line.optString("returnedQuantity", "0")),
                    expectedRemainingQuantity = BigDecimal(line.optString("expectedRemainingQuantity", "0")),
                    posSoldQuantity = BigDecimal(line.optString("posSoldQuantity", "0")),
                    unitPrice = BigDecimal(line.optString("unitPrice", "0")),
                    vendorSharePercent = BigDecimal(line.optString("vendorSharePercent", "100")),
                    countedBack = BigDecimal(line.optString("countedBack", "0")),
                    collected = BigDecimal(line.optString("collected", "0")),
                    waste = BigDecimal(line.optString("waste", "0")),
                    ownUse = BigDecimal(line.optString("ownUse", "0")),
                    counted = line.optBoolean("counted"),
                    isUndelivered = line.optBoolean("isUndelivered"),
                    isUndeliveredAccepted = line.optBoolean("isUndeliveredAccepted"),
                )
            }
            // The open settlement's lines are rebuilt from the count lines; a closing count is
            // given only for a line marked counted.
            val openSettlement = root.optJSONObject("openSettlement")?.let { settlement ->
                ConsignmentOpenSettlement(
                    consignmentSettlementId = UUID.fromString(settlement.getString("consignmentSettlementId")),
                    no = settlement.optString("no"),
                    supplierId = UUID.fromString(settlement.getString("supplierId")),
                    supplierName = settlement.optString("supplierName"),
                    supplierCode = settlement.optStringOrNull("supplierCode"),
                    status = settlement.optString("status", "Open"),
                    vendorSharePercent = BigDecimal(settlement.optString("vendorSharePercent", "100")),
                    openedAt = settlement.optStringOrNull("openedAt"),
                    lines = countLines.map { line ->
                        ConsignmentSettlementLineDto(
                            productId = line.productId,
                            productCode = line.productCode,
                            productName = line.productName,
                            deliveredQuantity = line.deliveredQuantity,
                            returnedQuantity = line.returnedQuantity,
                            collectedQuantity = line.collected,
                            wasteQuantity = line.waste,
                            ownUseQuantity = line.ownUse,
                            closingCountQuantity = if (line.counted) line.countedBack else null,
                            posSoldQuantity = line.posSoldQuantity,
                            expectedRemainingQuantity = line.expectedRemainingQuantity,
                            unitPriceSnapshot = line.unitPrice,
                            payableAmount = line.payableAmount,
                            isUndelivered = line.isUndelivered,
                            isUndeliveredAccepted = line.isUndeliveredAccepted,
                        )
                    },
                )
            }
            val newVendorItem = newVendorItemDraftFromJson(root.optJSONObject("newVendorItem"))
            // A missing receivedAt or documentDate keeps the value from base.
            val receivedAt = root.optString("receivedAt").takeIf { it.isNotBlank() }
                ?.let(OffsetDateTime::parse) ?: base.receivedAt
            val matchedPurchaseOrderId = root.optStringOrNull("selectedPurchaseOrderId")?.let(UUID::fromString)
            val matchedPurchaseOrderNumber = root.optStringOrNull("selectedPurchaseOrderNo")
            val matchedSupplierName = root.optString("supplierName")
            val documentDate = root.optString("documentDate").takeIf { it.isNotBlank() }
                ?.let(LocalDate::parse) ?: base.documentDate
            val documentDateFromDocument = root.optBoolean("documentDateFromSlip", false)
            val paperType = runCatching {
                QuickReceiveDocType.valueOf(root.optString("documentType"))
            }.getOrDefault(QuickReceiveDocType.DeliveryNote)
            val paperReference = root.optString("note")
            // An unknown visit name restores as no visit.
            val restoredVisitKind = root.optString("consignmentVisit").takeIf { it.isNotBlank() }
                ?.let { runCatching { ConsignmentVisitKind.valueOf(it) }.getOrNull() }
            val vendorQueryDraft = root.optString("supplierKey")
            val resolvedVendorIdDraft = root.optStringOrNull("scannedSupplierId")
                ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            val resolvedVendorNameDraft = root.optString("scannedSupplierName")
            val restoredDocumentKind = root.optStringOrNull("documentKind")?.let { QuickReceiveDocumentKind.from(it) }
            val restoredDocumentTotal = root.optStringOrNull("documentTotal")?.toBigDecimalOrNull()
            // Tolerant: drop only a malformed charge row, keep the rest of the draft.
            val restoredDocumentCharges = root.optJSONArray("documentCharges")?.let { array ->
                (0 until array.length()).mapNotNull { i ->
                    val charge = array.optJSONObject(i) ?: return@mapNotNull null
                    val amount = charge.optStringOrNull("amount")?.toBigDecimalOrNull()
                        ?: return@mapNotNull null
                    QuickReceiveSlipCharge(
                        id = charge.optStringOrNull("id")
                            ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
                            ?: Uuid7.next(),
                        charge = QuickReceiveDocumentCharge(
                            description = charge.optString("description"),
                            kind = QuickReceiveChargeKind.from(charge.optStringOrNull("kind")),
                            rate = charge.optStringOrNull("rate")?.toBigDecimalOrNull(),
                            taxableAmount = charge.optStringOrNull("taxableAmount")?.toBigDecimalOrNull(),
                            amount = amount,
                        ),
                    )
                }
            }.orEmpty()
            val wrongTabDismissedDraft = root.optBoolean("wrongTabDismissed", false)
            val restoredPaidAtDelivery = PaidAtDelivery.from(root.optStringOrNull("paidAtDelivery"))
            val rememberedDocumentPageCount = root.optInt("rememberedCount", 0)
            val restoredSettlementNumber = root.optString("settlementNo")
            val restoredPayableAmount = root.optStringOrNull("payableAmount")?.toBigDecimalOrNull()
            // Used when the saved destination is missing or unknown: Scan when documents or
            // pending pages were restored, Start otherwise.
            val defaultDestination = if (documents.isEmpty() && pendingDocumentPages.isEmpty()) {
                QuickReceiveDestination.Start
            } else {
                QuickReceiveDestination.Scan
            }
            val restoredDestination = runCatching {
                QuickReceiveDestination.valueOf(root.optString("destination"))
            }.getOrDefault(defaultDestination)
            base.copy(
                receivedAt = receivedAt,
                supplierName = matchedSupplierName,
                selectedPurchaseOrderId = matchedPurchaseOrderId,
                selectedPurchaseOrderNo = matchedPurchaseOrderNumber,
                documentDate = documentDate,
                documentDateFromSlip = documentDateFromDocument,
                documentType = paperType,
                note = paperReference,
                // A new-vendor-item screen without its draft falls back to scanning.
                destination = if (restoredDestination == QuickReceiveDestination.NewVendorItem && newVendorItem == null) {
                    QuickReceiveDestination.Scan
                } else {
                    restoredDestination
                },
                lines = lines,
                documents = documents,
                pendingDocumentPages = pendingDocumentPages,
                selectedVendor = selectedVendor,
                countLines = countLines,
                openSettlement = openSettlement,
                settlementNo = restoredSettlementNumber,
                payableAmount = restoredPayableAmount,
                consignmentVisit = restoredVisitKind,
                supplierKey = vendorQueryDraft,
                scannedSupplierId = resolvedVendorIdDraft,
                scannedSupplierName = resolvedVendorNameDraft,
                newVendorItem = newVendorItem,
                documentKind = restoredDocumentKind,
                documentTotal = restoredDocumentTotal,
                documentCharges = restoredDocumentCharges,
                wrongTabDismissed = wrongTabDismissedDraft,
                paidAtDelivery = restoredPaidAtDelivery,
                rememberedCount = rememberedDocumentPageCount,
                status = if (lines.isEmpty() && countLines.isEmpty() && documents.isEmpty() && pendingDocumentPages.isEmpty()) {
                    QuickReceiveStatus.None
                } else {
                    QuickReceiveStatus.info(R.string.receive_status_draft_restored)
                },
            )
        }.getOrNull()

    /**
     * org.json's isNull is true for a missing key as well as for JSON null; blank strings also
     * become null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (isNull(name)) null else optString(name).ifBlank { null }

    /**
     * A null array gives an empty list; an element that is not an object throws, which decodeDraft
     * turns into a null result.
     */
    private fun <T> JSONArray?.mapObjects(transform: (JSONObject) -> T): List<T> {
        if (this == null) return emptyList()
        return (0 until length()).map { index -> transform(getJSONObject(index)) }
    }

    /** Closes whatever sheet is open and drops what it was editing. */
    fun closeSheet() {
        // A search still running must not reopen results after the sheet is gone.
        productSearchJob?.cancel()
        // All sheet-local input returns to its default: quantity "1", unit "each", empty search
        // and match fields, no pending product and no selected delivery.
        _state.update {
            it.copy(
                sheet = QuickReceiveSheet.None,
                pendingProduct = null,
                editingLineId = null,
                quantityText = "1",
                quantityInputStarted = false,
                priceBuffer = null,
                newProductBarcode = "",
                newProductName = "",
                newProductUnit = "each",
                newProductPackQty = "",
                productSearchQuery = "",
                productSearchResults = emptyList(),
                searchingProducts = false,
                matchLineId = null,
                matchBarcode = "",
                matchingBarcode = false,
                selectedDelivery = null,
            )
        }
    }

    /**
     * Applies a read slip to the receive. A refused read leaves the pages queued; an empty credit
     * account is shown as such.
     */
    private fun applyDocumentAnalysis(
        result: QuickReceiveDocumentAnalysisResult,
        pages: List<QuickReceivePendingDocumentPage>,
    ) {
        // A refused read clears busy and analyzingDocument but leaves the pages queued for another
        // try.
        if (!result.success) {
            _state.update {
                it.copy(
                    analyzingDocument = false,
                    busy = false,
                    aiCredit = if (result.creditEmpty) {
                        // When the server reports the credit as empty, emptyFrom rebuilds the
                        // balance from the current one.
                        AiCreditStatus.emptyFrom(it.aiCredit, it.aiCredit?.currency.orEmpty())
                    } else {
                        it.aiCredit
                    },
                    status = statusOrFallback(result.error, R.string.receive_status_analysis_failed),
                )
            }
            return
        }
        // A successful read merges the slip into the receive, and the draft is saved.
        _state.update { it.withDocumentAnalysis(result, pages) }
        persistDraft()
        // Every read is charged, so the balance is read again.
        refreshAiCredit()
    }

    /** Loads the store's deliveries received in [range]; a failure keeps the list shown. */
    private suspend fun loadDeliveries(api: StockOpsApiClient, storeId: UUID, range: DeliveryDateRange) {
        // today is read once and used both as the end date and as the base for range.from.
        val today = LocalDate.now()
        try {
            val result = api.getConsignmentDeliveries(storeId, range.from(today), today)
            _state.update {
                it.copy(
                    busy = false,
                    deliveries = if (result.success) result.deliveries else it.deliveries,
                    status = if (result.success) it.status else statusOrFallback(result.error, R.string.deliveries_load_failed),
                )
            }
        } catch (e: Exception) {
            _state.update {
                it.copy(busy = false, status = statusOrFallback(e.message, R.string.deliveries_load_connection))
            }
        }
    }

    /** Loads the settlements of one bucket; an answer for a bucket no longer shown is dropped. */
    private suspend fun loadSettlements(api: StockOpsApiClient, storeId: UUID, bucket: SettlementBucket) {
        val result = runCatching { api.getSettlements(storeId, bucket) }.getOrNull()
        _state.update {
            when {
                // A stale answer still clears the busy flag.
                it.settlementBucket != bucket -> it.copy(settlementBusy = false)
                // An unreachable server or a refused list both show the list as offline.
                result == null || !result.success -> it.copy(settlementBusy = false, settlementOffline = true)
                else -> it.copy(settlementBusy = false, settlementOffline = false, settlements = result.settlements)
            }
        }
    }

    /** Loads one settlement's detail; the previous detail stays when it can't be read. */
    private suspend fun loadSettlement(api: StockOpsApiClient, id: UUID) {
        val result = runCatching { api.getSettlement(id) }.getOrNull()
        _state.update {
            when {
                // An exception shows the list as offline and keeps the detail already shown.
                result == null -> it.copy(settlementBusy = false, settlementOffline = true)
                // A success without a settlement falls through to the refusal branch.
                result.success && result.settlement != null ->
                    it.copy(settlementBusy = false, settlementOffline = false, openSettlementDetail = result.settlement)
                else -> it.copy(
                    settlementBusy = false,
                    status = statusOrFallback(result.error, R.string.settlement_action_refused),
                )
            }
        }
    }

    /**
     * The vendor a visit can start with without asking: the only vendor listed, or for a
     * collection the only one with a settlement open.
     */
    private fun requireOneActiveVendorOrSingle(
        vendors: List<ConsignmentVendorDto>,
        kind: ConsignmentVisitKind,
    ): ConsignmentVendorDto? = when {
        // For example a single vendor is chosen for either visit; a collection among three vendors
        // picks the one with an open settlement, and none when two or none have one; a delivery
        // among several gets none.
        vendors.size == 1 -> vendors.single()
        kind == ConsignmentVisitKind.Collection -> vendors.filter { it.openSettlement != null }.singleOrNull()
        else -> null
    }
}

/**
 * Records an off-till payout for [detail] with the employee's [pin]. On success the detail and
 * the list are read again, since the settlement moves to the paid bucket.
 */
internal suspend fun recordSettlementPaymentRequest(
    client: StockOpsApiClient,
    detail: SettlementDetail,
    pin: String,
    method: OffTillPayoutMethod,
    referenceNo: String?,
    vm: QuickReceiveViewModel,
) {
    // An exception becomes null, which is shown as offline.
    val result = runCatching {
        client.recordSettlementPayment(detail.consignmentSettlementId, pin, method, referenceNo)
    }.getOrNull()
    vm._state.update {
        when {
            result == null -> it.copy(settlementBusy = false, settlementOffline = true)
            result.success -> it.copy(
                settlementBusy = false,
                status = QuickReceiveStatus.info(R.string.settlement_payout_confirm),
            )
            // A cash payout refused as till-only gets its own message.
            result.cashIsTillOnly -> it.copy(
                settlementBusy = false,
                status = QuickReceiveStatus.error(R.string.settlement_cash_is_till_only),
            )
            else -> it.copy(
                settlementBusy = false,
                status = vm.statusOrFallback(result.error, R.string.settlement_action_refused),
            )
        }
    }
    // After a recorded payment the detail and the list are loaded again.
    if (result?.success == true) {
        vm.openSettlement(detail.consignmentSettlementId)
        vm.refreshSettlements()
    }
}

/** Looks [code] up and, when it names a product, matches the line [lineId] to it. */
internal suspend fun matchByBarcodeRequest(
    client: StockOpsApiClient,
    code: String,
    storeId: UUID,
    vm: QuickReceiveViewModel,
    lineId: UUID,
) {
    // The code is looked up with scanStockAudit; an exception stays in result for the status.
    val result = runCatching { client.scanStockAudit(code, storeId) }
    // toPendingReceiveProduct gives null when the scan found nothing or returned no product id.
    val product = result.getOrNull()?.toPendingReceiveProduct(code)
    vm._state.update {
        it.copy(
            matchingBarcode = false,
            status = when {
                product != null -> QuickReceiveStatus.None
                // An exception shows its message, or the lookup-failed text when it has none; a
                // lookup that worked but found nothing names the code.
                result.isFailure -> vm.statusOrFallback(result.exceptionOrNull()?.message, R.string.receive_status_lookup_failed)
                else -> QuickReceiveStatus.error(R.string.receive_status_barcode_not_found, code)
            },
        )
    }
    // The match goes through pickForLine, so the remember rules apply as for any pick.
    if (product != null) vm.pickForLine(lineId, product.toMatchPick(code))
}

/**
 * Posts one receive. A receive the server never saw, or refused for a reason worth retrying,
 * goes to the outbox for the drain; a permanent refusal stays on screen.
 */
internal suspend fun postSubmitRequest(
    client: StockOpsApiClient,
    request: QuickReceiveSubmitRequest,
    vm: QuickReceiveViewModel,
) {
    // Cancellation is rethrown so a cancelled scope does not queue the receive; other exceptions
    // give null.
    val result = runCatching { client.submitQuickReceive(request) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrNull()
    when {
        // No answer at all, or a refusal of kind Retryable, queues the receive offline.
        result == null || (!result.success && result.failureKind == SubmitFailureKind.Retryable) ->
            vm.queueOffline(request, R.string.receive_status_post_failed_offline)
        // On success the captured draft is cleared before the screen moves to Posted.
        result.success -> {
            vm.clearCapturedReceiveDraft()
            vm._state.update {
                it.copy(
                    busy = false,
                    destination = QuickReceiveDestination.Posted,
                    postedReference = result.no.orEmpty(),
                    payableAmount = result.consignmentPayableAmount,
                    awaitingBackOffice = result.isSettlementAwaitingBackOffice,
                    status = QuickReceiveStatus.None,
                )
            }
        }
        else -> vm._state.update {
            // A permanent refusal keeps the receive on screen with the server's message, or
            // receive_status_rejected when it is blank.
            it.copy(
                busy = false,
                status = result.error?.takeIf { e -> e.isNotBlank() }?.let { e -> QuickReceiveStatus.error(e) }
                    ?: QuickReceiveStatus.error(R.string.receive_status_rejected),
            )
        }
    }
}

/** Opens the price keypad on the vendor's selling price of the product being added or edited. */
internal fun QuickReceiveUiState.withVendorPriceEditorOpened(): QuickReceiveUiState {
    // Without canEditVendorPrice the keypad stays closed.
    if (!canEditVendorPrice) return this
    // The keypad starts from the effective price with trailing zeros stripped, so 12.50 opens as
    // "12.5"; without a pending product nothing is shown.
    val shown = pendingProduct?.effectivePrice?.stripTrailingZeros()?.toPlainString().orEmpty()
    return copy(priceBuffer = CountKeypadBuffer(initial = shown, maxLength = VendorPriceEntry.INPUT_LENGTH))
}

/** Takes the typed price as the vendor's selling price; a price out of range keeps the keypad open. */
internal fun QuickReceiveUiState.withVendorPriceApplied(): QuickReceiveUiState {
    val buffer = priceBuffer ?: return this
    // Without a pending product there is nothing to set, so the keypad just closes.
    val product = pendingProduct ?: return copy(priceBuffer = null)
    if (!VendorPriceEntry.isApplicable(buffer.value)) return this
    return copy(pendingProduct = product.copy(vendorSellingPrice = buffer.value), priceBuffer = null)
}

// This file holds one part of QuickReceiveViewModel: the handlers that update
// the receive screen state for settlement payouts, deliveries, vendors,
// product search, matching and barcode lookup. The members below are
// declared in the other parts:
//   fun refreshDeliveries()
//   fun pickForLine(lineId: UUID, pick: MatchPick)
//   private fun searchProducts(query: String, debounce: Boolean) (debounce has a default)
//   fun refreshVendors()
//   fun persistDraft()
/**
 * Single-place business logic for Quick Receive.
 * All state lives in [state].
 */
// Restores a saved draft from its JSON form; the helpers below read optional
// strings and map JSON arrays.
private fun QuickReceiveDocumentUi.documentNumber(): String? = ref?.trim()?.takeIf { it.isNotEmpty() }

/** First delivery note number and first invoice number, falling back to any numbered document for the invoice. */
internal fun supplierDocumentNumbers(documents: List<QuickReceiveDocumentUi>): Pair<String?, String?> {
    // For example an invoice " INV-7 " and a delivery note "DN-3" give ("DN-3", "INV-7"); a lone
    // delivery note "DN-3" gives ("DN-3", "DN-3") because the invoice falls back to any numbered
    // document.
    val deliveryNo = documents.firstNotNullOfOrNull {
        it.takeIf { q -> q.type == QuickReceiveDocType.DeliveryNote }?.documentNumber()
    }
    val invoiceNo = documents.firstNotNullOfOrNull {
        it.takeIf { q -> q.type == QuickReceiveDocType.Invoice }?.documentNumber()
    } ?: documents.firstNotNullOfOrNull { it.documentNumber() }
    return deliveryNo to invoiceNo
}

/** Keeps one document per trimmed reference, or per id when it has none. */
internal fun List<QuickReceiveDocumentUi>.supplierDocuments(): List<QuickReceiveDocumentUi> {
    val seen = HashSet<String>()
    // HashSet.add is false for a key already seen, so later pages of the same reference are
    // dropped; refs "A", " A " and none give two documents.
    return filter { doc ->
        val key = doc.ref?.trim()?.takeIf { it.isNotEmpty() } ?: doc.id.toString()
        seen.add(key)
    }
}

/** Corrects the number across sibling pages that represent the same supplier document. */
internal fun List<QuickReceiveDocumentUi>.withDocumentNumber(
    documentId: UUID,
    number: String,
): List<QuickReceiveDocumentUi> {
    val selected = firstOrNull { it.id == documentId } ?: return this
    val sourceRef = selected.ref?.trim()?.takeIf { it.isNotEmpty() }
    // Pages sharing the trimmed reference are siblings; a document without one is corrected alone.
    val sourcePage = if (sourceRef == null) listOf(selected) else filter { it.ref?.trim() == sourceRef }
    // A blank number clears ref on every sibling and keeps their file names.
    val corrected = number.trim().takeIf { it.isNotEmpty() }
    return map { document ->
        val pageIndex = sourcePage.indexOfFirst { it.id == document.id }
        if (pageIndex < 0) return@map document
        val newFileName = when {
            corrected == null -> document.fileName
            // With two sibling pages and number "B2" the names become "B2 - page 1" and "B2 - page
            // 2", in list order.
            sourcePage.size > 1 -> "$corrected - page ${pageIndex + 1}"
            else -> corrected
        }
        document.copy(ref = corrected, fileName = newFileName)
    }
}

/**
 * Reports a scan of a discontinued or trashed product; the message names the product, or the
 * barcode when the name is blank, and busy is cleared.
 */
internal fun QuickReceiveUiState.withRetiredScanMiss(
    barcode: String,
    productName: String,
    reason: StockScanRetiredReason,
): QuickReceiveUiState = copy(
    productSearchQuery = "",
    status = QuickReceiveStatus.error(
        when (reason) {
            StockScanRetiredReason.Discontinued -> R.string.receive_status_product_discontinued
            StockScanRetiredReason.Trashed -> R.string.receive_status_product_trashed
        },
        productName.ifBlank { barcode },
    ),
    busy = false,
)

internal fun StockAuditScanResult.toPendingReceiveProduct(barcode: String): PendingReceiveProduct? {
    // No product id, or a scan that was not found, gives null.
    val productId = productId ?: return null
    if (!found) return null
    // packFactor is truncated to an Int with a floor of 1, so 2.9 gives 2 and 0 gives 1; a blank
    // product code uses the barcode.
    return PendingReceiveProduct(
        productId = productId,
        barcode = barcode,
        productCode = productCode.ifBlank { barcode },
        productName = productName.ifBlank { "Unnamed product" },
        unit = "each",
        unitCost = unitCost,
        isNew = false,
        packFactor = packFactor.toInt().coerceAtLeast(1),
        packLabel = packLabel,
        sellingPrice = sellingPrice,
    )
}

/**
 * The line has no expected quantity, so it counts as an unexpected scan; the product name doubles
 * as its raw text.
 */
internal fun PendingReceiveProduct.toReceiveLine(quantity: Int): QuickReceiveLineUi = QuickReceiveLineUi(
    productId = productId,
    barcode = barcode,
    productCode = productCode,
    productName = productName,
    rawProductText = productName,
    unit = unit,
    unitCost = unitCost,
    expectedQuantity = BigDecimal.ZERO,
    isNew = isNew,
    quantity = quantity,
    sellingPrice = sellingPrice,
    vendorSellingPrice = vendorSellingPrice,
)

/**
 * Lines are grouped by productId, except that lines whose id equals UUID(0, 0) are grouped by
 * code, barcode and raw text. Each group becomes one submit line, represented by its first receipt
 * line, or its first return line when it has no receipt.
 */
internal fun List<QuickReceiveLineUi>.toSubmitLines(): List<QuickReceiveLine> =
    groupBy { if (it.productId != UUID(0, 0)) it.productId.toString() else "${it.productCode}|${it.barcode}|${it.rawProductText.orEmpty()}" }.values.map { group ->
        val receipts = group.filter { it.kind == QuickReceiveLineKind.Receive }
        val returns = group.filter { it.kind == QuickReceiveLineKind.Return }
        val representative = receipts.firstOrNull() ?: returns.first()
        // For example a Receive line with expected 6, quantity 5 and returnQuantity 1 plus a
        // Return line of 2 give ordered 6, received 5 and returned 3. The unit cost is the first
        // positive one in the group.
        QuickReceiveLine(
            productId = representative.productId,
            barcode = representative.barcode,
            productCode = representative.productCode,
            productName = representative.productName,
            rawProductText = representative.rawProductText,
            unit = representative.unit,
            isNew = group.any { it.isNew },
            quantityOrdered = receipts.fold(BigDecimal.ZERO) { total, line -> total.add(line.expectedQuantity) },
            quantityReceived = receipts.sumOf { it.quantity }.toBigDecimal(),
            quantityReturned = (returns.sumOf { it.quantity } + receipts.sumOf { it.returnQuantity }).toBigDecimal(),
            unitCost = group.firstOrNull { it.unitCost > BigDecimal.ZERO }?.unitCost ?: representative.unitCost,
            sellingPrice = group.firstNotNullOfOrNull { it.vendorSellingPrice },
        )
    }

/**
 * Single-line form of toSubmitLines.
 */
internal fun QuickReceiveLineUi.toSubmitLine(): QuickReceiveLine = listOf(this).toSubmitLines().single()

/** Converts documents to submit attachments; documents already stored are sent without content. */
internal fun List<QuickReceiveDocumentUi>.toSubmitAttachments(): List<QuickReceiveAttachment> =
    map {
        QuickReceiveAttachment(
            it.storeId,
            it.fileName,
            it.type.apiType,
            it.ref,
            it.extension,
            if (it.storeId.isNullOrBlank()) it.content else ByteArray(0),
        )
    }

/**
 * Only counted lines are printed; without a selected vendor the share defaults to 100 percent.
 */
internal fun QuickReceiveUiState.toCollectionDocket(): ConsignmentDocket =
    ConsignmentDocket(
        no = settlementNo,
        supplierName = supplierName,
        vendorSharePercent = selectedVendor?.vendorSharePercent ?: BigDecimal("100"),
        timestamp = receivedAt,
        handledBy = receivedBy,
        lines = countedLines.map {
            ConsignmentDocketLine(
                productName = it.productName,
                deliveredQuantity = it.deliveredQuantity,
                returnedQuantity = it.returnedQuantity,
                wasteQuantity = it.waste,
                posNetSoldQuantity = it.posSoldQuantity,
                unitPrice = it.unitPrice,
                payableAmount = it.payableAmount,
                closingCountQuantity = it.countedBack,
                collectedQuantity = it.collected,
                ownUseQuantity = it.ownUse,
            )
        },
    )

/**
 * Only Receive cart lines are printed, each with its display price.
 */
internal fun QuickReceiveUiState.toDeliveryDocket(): ConsignmentDocket =
    ConsignmentDocket(
        no = postedReference,
        supplierName = supplierName,
        vendorSharePercent = selectedVendor?.vendorSharePercent ?: BigDecimal("100"),
        timestamp = receivedAt,
        handledBy = receivedBy,
        lines = cartLines.filter { it.kind == QuickReceiveLineKind.Receive }.map {
            ConsignmentDocketLine(productName = it.productName, deliveredQuantity = it.quantity.toBigDecimal(), unitPrice = it.displayPrice)
        },
    )

/**
 * A recordedAt that is missing or does not parse falls back to the start of the delivery date in
 * the device's time zone.
 */
internal fun ConsignmentDeliveryDto.toDocket(): ConsignmentDocket =
    ConsignmentDocket(
        no = no,
        supplierName = supplierName,
        timestamp = recordedAt?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() } ?: date.atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime(),
        handledBy = receivedBy,
        lines = lines.map { ConsignmentDocketLine(productName = it.productName, deliveredQuantity = it.quantityReceived, unitPrice = it.unitPrice) },
    )

internal fun filterDeliveries(deliveries: List<ConsignmentDeliveryDto>, query: String): List<ConsignmentDeliveryDto> {
    // Every query word must occur somewhere in the lowercased text. For example "acme milk"
    // matches a delivery from "Acme Dairy" with a line "Milk 1L"; a blank query keeps every
    // delivery.
    val words = query.searchWords()
    if (words.isEmpty()) return deliveries
    return deliveries.filter { delivery ->
        val haystack = buildString {
            append(delivery.supplierName).append(' ')
            append(delivery.no).append(' ')
            append(delivery.receivedBy.orEmpty()).append(' ')
            delivery.lines.forEach {
                append(it.productName).append(' ')
                append(it.productCode).append(' ')
            }
        }.lowercase()
        words.all(haystack::contains)
    }
}

/** Filters vendors by name and code; without a query, optionally keeps only those with an open settlement. */
internal fun filterVendors(
    vendors: List<ConsignmentVendorDto>,
    query: String,
    openSettlementsOnly: Boolean = false,
): List<ConsignmentVendorDto> {
    val words = query.searchWords()
    // openSettlementsOnly applies only to an empty query; a search covers all vendors.
    if (words.isEmpty()) return if (openSettlementsOnly) vendors.filter { it.openSettlement != null } else vendors
    return vendors.filter { vendor ->
        val haystack = "${vendor.name} ${vendor.code}".lowercase()
        words.all(haystack::contains)
    }
}

/**
 * Splits on any run of whitespace, so "  Big  Cheese " gives [big, cheese].
 */
private fun String.searchWords(): List<String> =
    trim().lowercase().split("\\s+".toRegex()).filter(String::isNotBlank)

/**
 * The product code is used as both barcode and code; a blank name becomes "Unnamed product".
 */
internal fun ReceivableProductDto.toPendingReceiveProduct(): PendingReceiveProduct =
    PendingReceiveProduct(productId, code, code, name.ifBlank { "Unnamed product" }, "each", unitCost = unitCost, isNew = false, sellingPrice = sellingPrice)

internal fun QuickReceiveUiState.withVendorProductsLoading(): QuickReceiveUiState =
    copy(vendorProducts = emptyList(), loadingVendorProducts = true, vendorProductsFailed = false)

/**
 * An answer for a vendor that is no longer selected is ignored.
 */
internal fun QuickReceiveUiState.withVendorProducts(supplierId: UUID, products: List<ReceivableProductDto>): QuickReceiveUiState =
    if (selectedVendor?.supplierId == supplierId) copy(vendorProducts = products, loadingVendorProducts = false, vendorProductsFailed = false) else this

internal fun QuickReceiveUiState.withSupplierPicked(option: SupplierOption): QuickReceiveUiState =
    copy(
        supplierName = option.name,
        scannedSupplierId = option.supplierId,
        scannedSupplierName = option.name,
    )

/**
 * For example typing "acme" while an option "Acme" exists records Acme as the scanned supplier but
 * keeps "acme" as typed; a name with no matching option leaves the scanned supplier as it was.
 */
internal fun QuickReceiveUiState.withSupplierTyped(value: String): QuickReceiveUiState {
    val typedExistingSupplier = value.trim().takeIf(String::isNotEmpty)?.let { typedName ->
        supplierOptions.firstOrNull { it.name.equals(typedName, ignoreCase = true) }
    }
    val supplierAccepted = typedExistingSupplier?.let { withSupplierPicked(it) } ?: this
    return supplierAccepted.copy(supplierName = value)
}

/** Returns the scanned supplier only while the reviewed supplier name still matches it; never for consignment. */
internal fun QuickReceiveUiState.matchedSupplierIdForPost(): UUID? {
    if (isConsignment) return null
    val scannedSupplierId = scannedSupplierId ?: return null
    val current = supplierName.trim()
    return scannedSupplierId.takeIf {
        current.equals(scannedSupplierName.trim(), ignoreCase = true) && current.isNotBlank()
    }
}

internal fun QuickReceiveUiState.withVendorProductsFailed(supplierId: UUID): QuickReceiveUiState =
    if (selectedVendor?.supplierId == supplierId) copy(loadingVendorProducts = false, vendorProductsFailed = true) else this

internal fun QuickReceiveUiState.withProductSearchOpened(query: String): QuickReceiveUiState =
    copy(
        sheet = QuickReceiveSheet.ProductSearch,
        status = QuickReceiveStatus.None,
        productSearchQuery = query,
        productSearchResults = emptyList(),
        searchingProducts = false,
    )

/**
 * Results apply only while the search sheet is open and the query is still the one they were
 * fetched for.
 */
internal fun QuickReceiveUiState.withProductSearchResults(query: String, results: List<ReceivableProductDto>): QuickReceiveUiState =
    if (sheet == QuickReceiveSheet.ProductSearch && query == productSearchQuery) {
        copy(productSearchResults = results, searchingProducts = false)
    } else this

/**
 * The search closes into the quantity sheet with "1"; the product is not added until the quantity
 * is confirmed.
 */
internal fun QuickReceiveUiState.withSearchedProductChosen(product: ReceivableProductDto): QuickReceiveUiState =
    copy(
        sheet = QuickReceiveSheet.Quantity,
        pendingProduct = product.toPendingReceiveProduct(),
        editingLineId = null,
        quantityText = "1",
        quantityInputStarted = false,
        productSearchQuery = "",
        productSearchResults = emptyList(),
        searchingProducts = false,
        status = QuickReceiveStatus.None,
    )

/** Adds the pending product's packs to its existing line, or puts a new line at the top. */
internal fun QuickReceiveUiState.withPendingQuantityAdded(packs: Int): QuickReceiveUiState {
    val product = pendingProduct ?: return this
    // For example packFactor 12 and 2 packs add 24 units.
    val units = product.packFactor * packs
    fun sameLine(ui: QuickReceiveLineUi): Boolean =
        ui.productId == product.productId ||
            (product.barcode.isNotBlank() && ui.barcode.equals(product.barcode, ignoreCase = true))
    // Only a Receive line can take the units; a line matches by the same id, or by the same
    // barcode ignoring case.
    val existing = lines.firstOrNull { sameLine(it) && it.kind == QuickReceiveLineKind.Receive }
    val updated = existing?.let {
        it.copy(
            quantity = it.quantity + units,
            vendorSellingPrice = product.vendorSellingPrice ?: it.vendorSellingPrice,
        )
    } ?: product.toReceiveLine(units)
    // The updated or new line moves to the top of the list.
    return copy(
        productSearchQuery = "",
        sheet = QuickReceiveSheet.None,
        pendingProduct = null,
        editingLineId = null,
        quantityText = "1",
        quantityInputStarted = false,
        newProductName = "",
        newProductUnit = "each",
        lines = listOf(updated) + lines.filterNot { it.lineId == existing?.lineId },
        status = QuickReceiveStatus.info(R.string.receive_status_added_pack, product.describe(packs), product.productName),
    )
}

internal fun QuickReceiveExpectedLine.toReceiveLines(prefill: Boolean = false): List<QuickReceiveLineUi> {
    // A negative expected quantity becomes 0, and the expected return is taken as an absolute
    // value.
    val expected = expectedQuantity.max(BigDecimal.ZERO)
    val returnExpected = expectedReturnQuantity.abs()
    // With prefill the quantities start at the expected values rounded half up, so 2.5 gives 3;
    // without it they start at 0.
    return listOf(
        QuickReceiveLineUi(
            productId = productId,
            barcode = barcode.orEmpty(),
            productCode = productCode,
            productName = productName.ifBlank { rawProductText.orEmpty().ifBlank { "Unmatched document item" } },
            rawProductText = rawProductText,
            unit = "each",
            unitCost = unitCost,
            catalogueCost = catalogueCost,
            quantity = if (prefill) expected.setScale(0, RoundingMode.HALF_UP).toInt() else 0,
            expectedQuantity = expected,
            isNew = false,
            kind = QuickReceiveLineKind.Receive,
            matchStatus = matchStatus,
            returnQuantity = if (prefill) returnExpected.setScale(0, RoundingMode.HALF_UP).toInt() else 0,
            expectedReturnQuantity = returnExpected,
            sellingPrice = sellingPrice,
            suggestions = suggestions,
            matchScore = matchScore,
        ),
    )
}

internal fun QuickReceiveExpectedLine.toReceiveLine(): QuickReceiveLineUi = toReceiveLines().first()

/**
 * Adds one scanned unit to the first matching Receive row, else to any matching row, else to a new
 * line at the top.
 */
internal fun QuickReceiveUiState.withScannedProduct(
    pending: PendingReceiveProduct,
    scannedBarcode: String,
): QuickReceiveUiState {
    // A row matches by id (ignoring UUID(0, 0)), by barcode or by product code, the last two
    // ignoring case.
    val scannedRows = lines.indices.filter { index ->
        val line = lines[index]
        (line.productId != UUID(0, 0) && line.productId == pending.productId) ||
            (line.barcode.isNotBlank() && line.barcode.equals(scannedBarcode, ignoreCase = true)) ||
            (line.productCode.isNotBlank() && line.productCode.equals(pending.productCode, ignoreCase = true))
    }
    val rowIndex = scannedRows.firstOrNull { lines[it].kind == QuickReceiveLineKind.Receive }
        ?: scannedRows.firstOrNull()
        ?: -1
    if (rowIndex < 0) {
        return copy(
            productSearchQuery = "",
            lines = listOf(pending.toReceiveLine(1)) + lines,
            status = QuickReceiveStatus.info(R.string.receive_status_added_unexpected, pending.productName),
        )
    }
    val current = lines[rowIndex]
    // The row takes the scanned identity; its own positive cost is kept, and the scan's selling
    // price wins when it has one.
    val updated = current.copy(
        productId = pending.productId,
        barcode = scannedBarcode,
        productCode = pending.productCode,
        productName = pending.productName,
        unitCost = if (current.unitCost > BigDecimal.ZERO) current.unitCost else pending.unitCost,
        sellingPrice = pending.sellingPrice ?: current.sellingPrice,
        quantity = current.quantity + 1,
        matchStatus = "Scanned",
    )
    val updatedLines = lines.toMutableList().also { it[rowIndex] = updated }
    // With an expected quantity the status reads like "4 of 6", with a minus before a return
    // line's expected quantity.
    val status = if (updated.expectedQuantity > BigDecimal.ZERO) {
        QuickReceiveStatus.info(
            R.string.receive_status_scanned_of,
            updated.productName,
            updated.signedQuantity().toString(),
            ((if (updated.kind == QuickReceiveLineKind.Return) "-" else "") +
                updated.expectedQuantity.stripTrailingZeros().toPlainString()),
        )
    } else {
        QuickReceiveStatus.info(R.string.receive_status_scanned, updated.productName, updated.signedQuantity().toString())
    }
    return copy(productSearchQuery = "", lines = updatedLines, status = status)
}

internal fun QuickReceiveUiState.withDocumentAnalysis(
    result: QuickReceiveDocumentAnalysisResult,
    pages: List<QuickReceivePendingDocumentPage> = emptyList(),
): QuickReceiveUiState {
        // Same product by the receiver's non-empty id, barcode or product code.
        fun QuickReceiveLineUi.sameProduct(candidate: QuickReceiveLineUi): Boolean =
            (productId != UUID(0, 0) && productId == candidate.productId) ||
                (barcode.isNotBlank() && barcode.equals(candidate.barcode, ignoreCase = true)) ||
                (productCode.isNotBlank() && productCode.equals(candidate.productCode, ignoreCase = true))
        // Each slip item becomes prefilled lines; where the receive already has the same product
        // of the same kind, its quantity, return quantity and lineId are kept.
        val documentLines = result.items.flatMap { document ->
            document.toReceiveLines(prefill = true).map { line ->
                lines.firstOrNull { it.kind == line.kind && it.sameProduct(line) }?.let { existing ->
                    line.copy(quantity = existing.quantity, lineId = existing.lineId, returnQuantity = existing.returnQuantity)
                } ?: line
            }
        }
        // Unexpected scans that are not on this slip stay in the receive.
        val preservedScans = cartLines.filter { line ->
            line.expectedQuantity == BigDecimal.ZERO &&
                documentLines.none { line.sameProduct(it) }
        }
        // Expected rows from earlier slips that this slip does not repeat also stay.
        val preservedRows = lines.filter { line ->
            line.expectedQuantity > BigDecimal.ZERO && documentLines.none { line.kind == it.kind && line.sameProduct(it) }
        }
        // An unknown document type keeps the type already chosen.
        val type = runCatching { QuickReceiveDocType.valueOf(result.documentType) }.getOrDefault(documentType)
        // Without per-page documents the result's own file fields make a single document.
        val extractedPages = result.documents.ifEmpty {
            listOf(QuickReceiveDocumentResult(result.documentStoreId, result.fileName, result.extension, result.mimeType))
        }
        // With documentNo "INV-9" over two pages the titles are "INV-9 - page 1" and "INV-9 - page
        // 2"; without a number the page's file name is used.
        val extractedDocuments = extractedPages.mapIndexed { index, extractedPage ->
            val page = pages.getOrNull(index)
            QuickReceiveDocumentUi(
                page?.id ?: Uuid7.next(),
                type,
                result.documentNo?.let {
                    if (result.documents.size > 1) "$it - page ${index + 1}" else it
                } ?: page?.fileName ?: extractedPage.fileName,
                result.documentNo,
                extractedPage.fileName,
                extractedPage.extension,
                extractedPage.mimeType,
                extractedPage.documentStoreId,
                page?.content ?: byteArrayOf(),
            )
        }
        // When the result lists no documents only the first page counts as read; otherwise every
        // sent page does.
        val consumedPages = if (result.documents.isEmpty()) pages.take(1) else pages
        val matchedPurchaseOrderId = result.purchaseOrderId ?: selectedPurchaseOrderId
        val matchedPurchaseOrderNo = result.purchaseOrderNo ?: selectedPurchaseOrderNo
        // Blank slip values keep what the receive already had, while the date is always taken from
        // the slip.
        val reviewedSupplierName = result.supplierName.ifBlank { supplierName }
        return copy(
            supplierName = reviewedSupplierName,
            selectedPurchaseOrderId = matchedPurchaseOrderId,
            selectedPurchaseOrderNo = matchedPurchaseOrderNo,
            documentDate = result.date,
            documentDateFromSlip = true,
            analyzingDocument = false,
            destination = QuickReceiveDestination.Scan,
            lines = (preservedScans + preservedRows + documentLines).mergeReturnRows(),
            documents = documents + extractedDocuments,
            pendingDocumentPages = pendingDocumentPages
                .filter { page -> consumedPages.none { it.id == page.id } }
                .withRollStartsRepaired(),
            status = QuickReceiveStatus.info(R.string.receive_status_pages_read, extractedDocuments.size.toString(), documentLines.size.toString()),
            busy = false,
            supplierKey = result.supplierKey.ifBlank { supplierKey },
            scannedSupplierId = if (result.supplierName.isBlank()) scannedSupplierId else result.supplierId,
            scannedSupplierName = result.supplierName.ifBlank { scannedSupplierName },
            documentKind = result.documentKind,
            documentTotal = combinedDocumentTotal(result),
            documentCharges = combinedDocumentCharges(result),
        )
}

internal fun QuickReceiveUiState.withDocumentAnalysis(
    result: QuickReceiveDocumentAnalysisResult,
    documentContent: ByteArray,
): QuickReceiveUiState =
    withDocumentAnalysis(
        result,
        listOf(QuickReceivePendingDocumentPage(Uuid7.next(), result.fileName, result.extension, result.mimeType, documentContent)),
    )

/** Queues new pages, skipping any whose content is already pending or attached. */
internal fun QuickReceiveUiState.withPendingDocumentPages(pages: List<QuickReceivePendingDocumentPage>): QuickReceiveUiState {
    // Duplicates are found by comparing bytes with pending pages and attached documents.
    val accepted = pages.acceptedAfter { candidate ->
        pendingDocumentPages.any { it.content.contentEquals(candidate.content) } ||
            documents.any { it.content.contentEquals(candidate.content) }
    }
    // When every page is a duplicate nothing is queued and an error is shown.
    if (accepted.isEmpty()) {
        return copy(status = QuickReceiveStatus.error(R.string.receive_status_pages_duplicate))
    }
    // For example two new pages on top of three queued give the counts 2 and 5.
    return copy(
        pendingDocumentPages = (pendingDocumentPages + accepted).withRollStartsRepaired(),
        status = QuickReceiveStatus.info(
            R.string.receive_status_pages_added,
            accepted.size.toString(),
            (pendingDocumentPages.size + accepted.size).toString(),
        ),
    )
}

/** A slip for a new document number adds its total to the earlier ones; otherwise its own total is used. */
private fun QuickReceiveUiState.combinedDocumentTotal(result: QuickReceiveDocumentAnalysisResult): BigDecimal? =
    if (documents.isEmpty() || result.documentNo?.takeIf(String::isNotBlank)?.let { ref -> documents.any { it.ref == ref } } == true) {
        // A first slip, or another page of a number already attached, uses the slip's own total.
        result.documentTotal
    } else {
        // A new number adds to the running total, so 100 and 40 give 140; either side missing
        // gives null.
        documentTotal?.let { total -> result.documentTotal?.let { total + it } }
    }

private fun QuickReceiveUiState.combinedDocumentCharges(
    result: QuickReceiveDocumentAnalysisResult,
): List<QuickReceiveSlipCharge> {
    // Each charge gets a fresh Uuid7 id.
    val addedCharges = result.documentCharges.map { QuickReceiveSlipCharge(Uuid7.next(), it) }
    // Same rule as the total: a new number appends its charges, otherwise they replace the earlier
    // ones.
    return if (documents.isEmpty() || result.documentNo?.takeIf(String::isNotBlank)?.let { ref -> documents.any { it.ref == ref } } == true) {
        addedCharges
    } else {
        documentCharges + addedCharges
    }
}

/**
 * The document date follows the new received day unless it was read off a slip for a receive that
 * is not consignment.
 */
internal fun QuickReceiveUiState.withReceivedAt(value: OffsetDateTime): QuickReceiveUiState =
    copy(
        receivedAt = value,
        documentDate = if (documentDateFromSlip && !isConsignment) documentDate else value.toLocalDate(),
    )

/** Opens the quantity sheet for the given line. */
internal fun QuickReceiveUiState.withLineQuantityEditorOpened(lineId: UUID): QuickReceiveUiState {
    // An unknown line leaves the state unchanged.
    val line = lines.firstOrNull { it.lineId == lineId } ?: return this
    return copy(
        sheet = QuickReceiveSheet.Quantity,
        pendingProduct = PendingReceiveProduct(
            productId = line.productId,
            barcode = line.barcode,
            productCode = line.productCode,
            productName = line.productName,
            unit = line.unit,
            unitCost = line.unitCost,
            isNew = line.isNew,
            sellingPrice = line.sellingPrice,
            vendorSellingPrice = line.vendorSellingPrice,
        ),
        editingLineId = line.lineId,
        quantityText = line.quantity.toString(),
        quantityInputStarted = false,
        status = QuickReceiveStatus.None,
    )
}

/**
 * Applies the typed quantity to the line being edited. A vendor selling price from the pending
 * product is also set on the other lines of the same product.
 */
internal fun QuickReceiveUiState.withEditedQuantityConfirmed(): QuickReceiveUiState {
    val targetId = editingLineId ?: return this
    // Non-numeric text leaves the state unchanged, and a negative quantity is raised to 0.
    val quantity = quantityText.toIntOrNull()?.coerceAtLeast(0) ?: return this
    val targetLine = lines.firstOrNull { it.lineId == targetId } ?: return this
    val standardSellingPrice = pendingProduct?.vendorSellingPrice
    val updated = lines.map { line ->
        when {
            line.lineId == targetId -> line.copy(quantity = quantity, vendorSellingPrice = standardSellingPrice ?: line.vendorSellingPrice)
            // For example setting a vendor price of 4.00 while editing one line also sets 4.00 on
            // every other line of that product.
            line.productId == targetLine.productId && standardSellingPrice != null -> line.copy(vendorSellingPrice = standardSellingPrice)
            else -> line
        }
    }
    return copy(
        lines = updated,
        sheet = QuickReceiveSheet.None,
        pendingProduct = null,
        quantityText = "1",
        quantityInputStarted = false,
        editingLineId = null,
        status = QuickReceiveStatus.info(R.string.receive_status_updated_line, targetLine.productName, targetLine.signedQuantity(quantity).toString()),
    )
}

/** Appends a digit to the quantity being typed (up to four digits), or starts a new quantity. */
internal fun QuickReceiveUiState.withQuantityDigit(digit: String): QuickReceiveUiState {
    // Anything other than digits is ignored.
    if (digit.any { it !in '0'..'9' }) return this
    // The first digit replaces the text, as does any digit typed after "0"; later digits append up
    // to four. Leading zeros are stripped, so "0" then "0" stays "0".
    val normalised = (if (!quantityInputStarted || quantityText == "0") {
        digit
    } else {
        if (quantityText.length >= 4) quantityText else quantityText + digit
    }).trimStart('0')
    return copy(
        quantityText = normalised.ifBlank { "0" },
        quantityInputStarted = true,
    )
}
