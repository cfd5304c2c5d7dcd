/*
 * Builds and holds the app's shared services for one Android process. Apart from the stock-ops
 * container and the HTTP client, services are created lazily on first access. Screens and view
 * models are given this container and call its methods, most of which forward to the local outbox
 * or the stock-ops API client. Writes meant for the server are first stored in the outbox, then a
 * drain is scheduled at once, and drainQuickReceiveOutbox later pushes every queue using the
 * current credentials. Many methods read the provisioned credentials and either return empty
 * results or fail with a localized message when none are stored.
 */
package com.garnevel.quickreceive.di

import android.content.Context

import com.garnevel.core.appupdate.PackageInstallerApkInstaller
import com.garnevel.core.appupdate.SharedPreferencesUpdateReminderStore
import com.garnevel.core.appupdate.UpdateChecker
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateDownloader
import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.hardware.ScannerService
import com.garnevel.core.hardware.SunmiScannerService
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.stockops.ConnectedConsignmentConnectionDto
import com.garnevel.core.stockops.ConnectedDeliveryDto
import com.garnevel.core.stockops.ConnectedMappingReplaceRequest
import com.garnevel.core.stockops.ConnectedReceiptSubmitRequest
import com.garnevel.core.stockops.ConnectedRetailProductDto
import com.garnevel.core.stockops.InboundShipmentReceive
import com.garnevel.core.stockops.QuickReceiveSubmitRequest
import com.garnevel.core.stockops.StockOpsContainer
import com.garnevel.core.stockops.Uuid7
import com.garnevel.core.stockops.session.StockOpsPinEntryViewModel
import com.garnevel.core.stockops.settings.StockOpsSettingsViewModel
import com.garnevel.quickreceive.AppConfig
import com.garnevel.quickreceive.R
import com.garnevel.quickreceive.data.ConnectedDeliveryEntity
import com.garnevel.quickreceive.data.ConnectedProductMappingEntity
import com.garnevel.quickreceive.data.ConnectedReceiptEntity
import com.garnevel.quickreceive.data.QuickReceiveOutbox
import com.garnevel.quickreceive.data.QuickReceiveRejectedEntity
import com.garnevel.quickreceive.data.decodeConnectedReceiptPayload
import com.garnevel.quickreceive.data.scopedUnregisterRetryLines
import com.garnevel.quickreceive.photo.VendorItemPhotos
import com.garnevel.quickreceive.print.DocketPrinter
import com.garnevel.quickreceive.print.DocketPrinterSettingsStore
import com.garnevel.quickreceive.print.DocketPrinterSettingsViewModel
import com.garnevel.quickreceive.ui.QuickReceiveViewModel
import com.garnevel.quickreceive.work.QuickReceiveDrainScheduler

import java.io.File
import java.io.IOException
import java.util.UUID

import okhttp3.OkHttpClient

import org.json.JSONException
import org.json.JSONObject

class AppContainer(context: Context) {
    /**
     * Only the application context is kept, so the container does not hold on to the activity or
     * service that created it.
     */
    private val appContext = context.applicationContext

    val stockOps = StockOpsContainer(
        context = appContext,
        defaultServerUrl = AppConfig.defaultServerUrl,
        languagePrefs = AppConfig.languagePrefs,
    )
    /**
     * This getter builds a new wrapper on every read. Error messages therefore use the language
     * selected when they are built, not the language at construction.
     */
    private val localized: Context
        get() = LanguageController.wrapIn(
            appContext,
            stockOps.languageController.language.value,
        )

    /**
     * Marked volatile so a value written on one thread is seen by a reader on another without
     * locking. While it is null, no receiver is set for a scanned string.
     */
    @Volatile
    var hardwareScanSink: ((String) -> Unit)? = null

    /**
     * These are two separate limiters, so attempts counted by one never affect the other. Only
     * entryPinLimiter is passed to entryPinViewModel here.
     */
    val pinLimiter: PinAttemptLimiter by lazy { PinAttemptLimiter() }
    val entryPinLimiter: PinAttemptLimiter by lazy { PinAttemptLimiter() }

    val scannerService: ScannerService by lazy {
        SunmiScannerService(appContext)
    }

    internal val outbox: QuickReceiveOutbox by lazy { QuickReceiveOutbox(appContext) }

    val docketPrinter: DocketPrinter by lazy {
        // The loader is given printerSettings, so the first access to docketPrinter also creates
        // the settings store. Printer work runs in the stock-ops scope.
        DocketPrinter(appContext, stockOps.scope, DocketPrinterLoader(printerSettings)::invoke)
    }

    val printerSettings: DocketPrinterSettingsStore by lazy {
        DocketPrinterSettingsStore(appContext)
    }

    val printerSettingsViewModel: DocketPrinterSettingsViewModel by lazy {
        DocketPrinterSettingsViewModel(this)
    }

    /**
     * The local update controller's checker and downloader share this one client.
     */
    private val http = OkHttpClient()

    /**
     * A local controller is built only when LiteHost returns null. Its downloads go to the app
     * cache directory, and reminder state is kept in shared preferences.
     */
    val updateController: UpdateController by lazy {
        // Prefer the controller shared by LiteHost; otherwise build a local one.
        LiteHost.sharedUpdateController() ?: UpdateController(
            scope = stockOps.scope,
            checker = UpdateChecker(http, AppConfig.manifestUrl),
            downloader = UpdateDownloader(http),
            installer = PackageInstallerApkInstaller(appContext),
            installedVersionCode = 217686189,
            downloadDir = appContext.cacheDir,
            reminderStore = SharedPreferencesUpdateReminderStore(appContext),
            distribution = AppConfig.distribution,
        )
    }

    /**
     * The view model is given the container itself and calls back into its methods.
     */
    val quickReceiveViewModel: QuickReceiveViewModel by lazy { QuickReceiveViewModel(this) }

    val entryPinViewModel: StockOpsPinEntryViewModel by lazy {
        // The refreshUpdate hook drains the outbox before refreshing the update controller, so
        // queued receives are pushed first.
        StockOpsPinEntryViewModel(
            scope = stockOps.scope,
            session = stockOps.session,
            employeeDirectory = stockOps.employeeDirectory,
            limiter = entryPinLimiter,
            verify = { pin -> verifyEntryPin(pin) },
            apiClient = { stockOps.apiClient() },
            refreshUpdate = {
                drainQuickReceiveOutbox()
                refreshUpdateController()
            },
        )
    }

    val settingsViewModel: StockOpsSettingsViewModel by lazy {
        // The settings screen's wipe action is routed to wipeSettingsData.
        StockOpsSettingsViewModel(
            appContext = appContext,
            container = stockOps,
            wipeLocalData = { wipeSettingsData() },
        )
    }

    /**
     * A drain is scheduled only after enqueue returns. If enqueue throws, nothing is scheduled and
     * the exception reaches the caller.
     */
    suspend fun enqueueQuickReceive(request: QuickReceiveSubmitRequest): String =
        outbox.enqueue(request).also { QuickReceiveDrainScheduler.enqueueNow(appContext) }

    /**
     * Deletes the direct entries of the documents folder, then any top-level cache files with the
     * download prefix. A null listing from a missing folder is skipped. Each delete is wrapped so
     * one failure does not stop the rest, and the folder itself is kept.
     */
    internal fun wipeCachedDocuments() {
        File(appContext.cacheDir, "quickreceive-documents").listFiles()
            ?.forEach { runCatching { it.delete() } }
        // Also remove downloaded documents kept directly in the cache directory.
        appContext.cacheDir.listFiles { _, name ->
            name.startsWith("quick-receive-doc-")
        }?.forEach { runCatching { it.delete() } }
    }

    /**
     * Passes the path to VendorItemPhotos.deleteIfOwned.
     */
    fun deleteVendorItemPhoto(path: String) {
        VendorItemPhotos.deleteIfOwned(appContext, path)
    }

    /**
     * Passes the paths to keep to VendorItemPhotos.sweep.
     */
    fun sweepVendorItemPhotos(keep: Collection<String>) {
        VendorItemPhotos.sweep(appContext, keep)
    }

    suspend fun saveQuickReceiveDraft(payloadJson: String) = outbox.saveDraft(payloadJson)

    /**
     * The annotation lets Java callers see the IOException that the outbox read can throw.
     */
    @Throws(IOException::class)
    suspend fun loadQuickReceiveDraft(): String? = outbox.loadDraft()

    suspend fun clearQuickReceiveDraft() = outbox.clearDraft()

    /**
     * Returns false without touching the outbox if credentials or an API client are missing. Each
     * of the four drains is stored in a val before the results are combined, so all of them run
     * even when an earlier one is not clean. For example, a consignment drain that is not clean
     * still lets the connected, mapping and parcel-status drains run, and the method returns
     * false.
     */
    suspend fun drainQuickReceiveOutbox(): Boolean {
        val credentials = stockOps.provisioningStore.credentials() ?: return false
        val apiClient = stockOps.apiClient() ?: return false
        val consignmentClean = outbox.drain(apiClient).clean
        val connectedClean = outbox.drainConnected(apiClient, credentials.accountNo).clean
        val mappingClean = outbox.drainConnectedMappingReplacements(apiClient, credentials.accountNo).clean
        val parcelStatusClean = outbox.drainParcelStatuses(apiClient)
        return consignmentClean && connectedClean && mappingClean && parcelStatusClean
    }

    /** Queues the receive and, if it was queued, schedules an immediate drain. */
    suspend fun enqueueParcelReceive(
        receive: InboundShipmentReceive,
        photoPaths: List<String> = emptyList(),
    ): Boolean {
        val enqueued = outbox.enqueueParcelReceive(receive, photoPaths)
        if (enqueued) QuickReceiveDrainScheduler.enqueueNow(appContext)
        return enqueued
    }

    suspend fun pendingParcelShipmentIds(): Set<UUID> = outbox.pendingParcelShipmentIds()

    suspend fun rejectedQuickReceives(): List<QuickReceiveRejectedEntity> = outbox.rejected()

    suspend fun clearRejectedQuickReceives() = outbox.clearRejected()

    suspend fun pendingQuickReceiveCount(): Int = outbox.pendingCount()

    /**
     * Returns an empty list in three cases: no API client, an exception from the call, or an
     * unsuccessful response. Callers cannot tell these apart from a delivery list that is really
     * empty. Only a successful response is cached, one delivery at a time, before it is returned.
     */
    suspend fun refreshConnectedDeliveries(connectionId: UUID): List<ConnectedDeliveryDto> {
        val api = stockOps.apiClient() ?: return emptyList()
        val response = runCatching { api.getConnectedConsignmentDeliveries(connectionId) }.getOrNull()
            ?: return emptyList()
        if (!response.success) return emptyList()
        response.deliveries.forEach { outbox.cacheConnectedDelivery(it) }
        return response.deliveries
    }

    /**
     * runCatching is called on the client as its receiver, so a thrown error becomes an empty
     * list. orEmpty covers the case where there is no client.
     */
    suspend fun connectedConnections(): List<ConnectedConsignmentConnectionDto> =
        stockOps.apiClient()
            ?.runCatching { getConnectedConsignmentConnections() }
            ?.getOrDefault(emptyList())
            .orEmpty()

    suspend fun searchConnectedProducts(query: String): List<ConnectedRetailProductDto> =
        stockOps.apiClient()
            ?.runCatching { searchConnectedConsignmentProducts(query) }
            ?.getOrDefault(emptyList())
            .orEmpty()

    /**
     * True only when an online fetch returns at least one connection. Being offline or a failed
     * call gives false.
     */
    suspend fun canCreateConnectedMapping(): Boolean =
        connectedConnections().isNotEmpty()

    /**
     * Missing credentials throw IllegalStateException, and an account mismatch throws
     * IllegalArgumentException with the same message. A line that sets productId or createProduct
     * forces the online path. That path needs an API client and schedules a drain whatever the
     * outcome. It returns only when the state is "Synced" and otherwise throws.
     */
    suspend fun enqueueConnectedReceipt(request: ConnectedReceiptSubmitRequest): String {
        val credentials = stockOps.provisioningStore.credentials()
            ?: error(localized.getString(R.string.connected_confirmation_failed))
        require(request.accountNo == credentials.accountNo) {
            localized.getString(R.string.connected_confirmation_failed)
        }
        if (request.lines.any { it.productId != null || it.createProduct != null }) {
            val api = stockOps.apiClient()
                ?: error(localized.getString(R.string.connected_mapping_online_required))
            val result = outbox.reconcileConnectedOnlineDetailed(request, ConnectedReceiptSubmitter(api)::invoke)
            QuickReceiveDrainScheduler.enqueueNow(appContext)
            if (result.state == "Synced") return result.state
            // The stored record for this operation supplies the error text and code, if the outbox
            // saved any.
            val operationId = request.operationId.toString()
            val detail = outbox.connectedReceipt(operationId)
            // When no stored error exists, the message depends on the state. "NeedsAttention" maps
            // to the confirmation-failed text, and any other state that is not Synced maps to the
            // connection-lost text.
            throw ConnectedReceiptRejectedException(
                errorCode = detail?.errorCode,
                message = detail?.error ?: localized.getString(
                    if (result.state == "NeedsAttention") {
                        R.string.connected_confirmation_failed
                    } else {
                        R.string.connected_confirmation_connection_lost
                    },
                ),
                collisionBarcode = result.collisionBarcode,
            )
        }
        // With no mapping-related lines, the receipt is confirmed offline, and the outbox's result
        // is returned after a drain is scheduled.
        return outbox.confirmConnectedOffline(request).also {
            QuickReceiveDrainScheduler.enqueueNow(appContext)
        }
    }

    suspend fun discardRefusedConnectedReceipt(operationId: String) =
        outbox.discardRefusedConnectedReceipt(operationId)

    @Throws(JSONException::class)
    suspend fun retryConnectedReceiptWithoutRegistration(operationId: String): String {
        // A missing record fails with IllegalStateException. Malformed stored ids make
        // UUID.fromString throw, and a bad payload throws JSONException before anything is
        // discarded.
        val detail = outbox.connectedReceipt(operationId)
            ?: error(localized.getString(R.string.connected_confirmation_failed))
        val payload = decodeConnectedReceiptPayload(JSONObject(detail.payloadJson))
        val scopedLines = outbox.connectedDeliveryLines(
            accountNo = detail.accountNo,
            connectionId = UUID.fromString(detail.connectionId),
            deliveryId = UUID.fromString(detail.deliveryId),
        )
        // The refused record is removed before the resubmission. If enqueueConnectedReceipt then
        // throws, that record is already gone.
        outbox.discardRefusedConnectedReceipt(operationId)
        return enqueueConnectedReceipt(
            payload.copy(
                operationId = Uuid7.next(),
                lines = scopedUnregisterRetryLines(
                    lines = payload.lines,
                    deliveryLines = scopedLines,
                    collisionBarcode = detail.collisionBarcode,
                ),
            )
        )
    }

    suspend fun connectedDeliveries(accountNo: String, connectionId: UUID) =
        outbox.connectedDeliveries(accountNo, connectionId)

    /**
     * Returns an empty list when no credentials are stored.
     */
    suspend fun allReceivableConnectedDeliveries(): List<ConnectedDeliveryEntity> {
        val accountNo = stockOps.provisioningStore.credentials()?.accountNo
        return accountNo?.let { outbox.allReceivableConnectedDeliveries(it) }.orEmpty()
    }

    suspend fun connectedDeliveryLines(accountNo: String, connectionId: UUID, deliveryId: UUID) =
        outbox.connectedDeliveryLines(accountNo, connectionId, deliveryId)

    suspend fun connectedMapping(accountNo: String, connectionId: UUID, vendorProductId: UUID) =
        outbox.connectedMapping(accountNo, connectionId, vendorProductId)

    suspend fun connectedPendingStock(accountNo: String, connectionId: UUID, deliveryId: UUID) =
        outbox.connectedPendingStock(accountNo, connectionId, deliveryId)

    suspend fun replaceConnectedMapping(
        accountNo: String,
        connectionId: UUID,
        vendorProductId: UUID,
        productId: UUID,
        reason: String,
        registerVendorBarcode: Boolean = true,
    ): ConnectedProductMappingEntity {
        // Checks run in order: credentials, then a matching account, then an API client. Each
        // failure throws with a localized message.
        val credentials = stockOps.provisioningStore.credentials()
            ?: error(localized.getString(R.string.connected_mapping_online_required))
        require(accountNo == credentials.accountNo) {
            localized.getString(R.string.connected_mapping_change_failed)
        }
        val api = stockOps.apiClient()
            ?: error(localized.getString(R.string.connected_mapping_online_required))
        val request = ConnectedMappingReplaceRequest(
            operationId = Uuid7.next(),
            accountNo = accountNo,
            connectionId = connectionId,
            vendorProductId = vendorProductId,
            productId = productId,
            reason = reason,
            registerVendorBarcode = registerVendorBarcode,
        )
        val state = outbox.reconcileConnectedMappingReplacementWith(
            request,
            ConnectedMappingReplacer(api)::invoke,
        )
        // The drain is scheduled before the state is checked, so it runs whether or not the
        // replacement synced.
        QuickReceiveDrainScheduler.enqueueNow(appContext)
        // Any state other than "Synced" throws IllegalArgumentException, whose message tells
        // "NeedsAttention" apart from everything else.
        if (state != "Synced") {
            throw IllegalArgumentException(
                if (state == "NeedsAttention") {
                    localized.getString(R.string.connected_mapping_change_failed)
                } else {
                    localized.getString(R.string.connected_mapping_connection_lost)
                },
            )
        }
        // After a successful sync the mapping is read back from the local cache. If it is absent,
        // the call fails instead of returning stale data.
        return outbox.connectedMapping(accountNo, connectionId, vendorProductId)
            ?: error(localized.getString(R.string.connected_mapping_cache_failed))
    }

    /**
     * Returns an empty list when no credentials are stored.
     */
    suspend fun connectedReceiptStates(): List<ConnectedReceiptEntity> {
        val accountNo = stockOps.provisioningStore.credentials()?.accountNo
        return accountNo?.let { outbox.connectedReceipts(it) }.orEmpty()
    }

    suspend fun connectedReceiptDraft(accountNo: String, connectionId: UUID, deliveryId: UUID) =
        outbox.connectedReceiptDraft(accountNo, connectionId, deliveryId)

    suspend fun saveConnectedReceiptDraft(
        accountNo: String,
        connectionId: UUID,
        deliveryId: UUID,
        payloadJson: String,
    ) = outbox.saveConnectedReceiptDraft(accountNo, connectionId, deliveryId, payloadJson)

    suspend fun clearConnectedReceiptDraft(accountNo: String, connectionId: UUID, deliveryId: UUID) =
        outbox.clearConnectedReceiptDraft(accountNo, connectionId, deliveryId)

    /**
     * Clears the outbox first, then the cached document files. Vendor item photos are not touched
     * here.
     */
    fun wipeLocalData() {
        outbox.wipe()
        wipeCachedDocuments()
    }
}
