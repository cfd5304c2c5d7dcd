package com.garnevel.quickreceive.ui

import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.model.ConsignmentDocket
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.Store
import com.garnevel.core.stockops.SettlementBucket
import com.garnevel.core.stockops.ui.PinResolution
import com.garnevel.quickreceive.R
import com.garnevel.quickreceive.di.AppContainer
import com.garnevel.quickreceive.print.DocketPrintResult
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class QuickReceiveViewModel(
    private val container: AppContainer,
    private val deviceLabel: String,
) {

    private val _state = MutableStateFlow(QuickReceiveUiState(storeName = deviceLabel))

    /**
     * Prints a collection or delivery docket for the current store name and
     * records the outcome as the status.
     */
    private fun printDocket(docket: ConsignmentDocket, collection: Boolean) {
        // Read before launching so the docket carries the store name as it was when printing was
        // requested.
        val storeName = _state.value.storeName
        // Stays true until the print finishes or fails.
        _state.update { it.copy(printReady = true) }
        container.stockOps.scope.launch {
            val result = try {
                with(container.docketPrinter) {
                    val store = Store(name = storeName)
                    if (collection) printCollectionDocket(docket, store)
                    else printDeliveryDocket(docket, store)
                }
            } catch (t: Throwable) {
                // Any error thrown while printing becomes a Failed result carrying its message, or
                // the class name when there is none, so the update below always clears printReady.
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
        val storeId = container.stockOps.provisioningStore.credentials()?.storeId
        val api = container.stockOps.apiClient()
        // Without credentials or an API client, nothing is loaded and busy is never set.
        if (api == null || storeId == null) {
            _state.update {
                it.copy(
                    status = QuickReceiveStatus.error(R.string.consignment_device_not_provisioned),
                )
            }
            return
        }
        // Captured now so the load uses the range selected at request time, even if it changes
        // while loading.
        val range = _state.value.deliveryRange
        _state.update { it.copy(busy = true) }
        container.stockOps.scope.launch {
            loadDeliveries(api, storeId, range)
        }
    }

    fun goToSettlements() = moveTo(QuickReceiveDestination.Settlements)

    val pinLimiter: PinAttemptLimiter get() = container.pinLimiter

    fun demoRoster(): suspend () -> List<DemoRosterRow> = container.stockOps.demoRoster()

    fun selectSettlementBucket(bucket: SettlementBucket) {
        // Selecting the current bucket again does not trigger a reload.
        if (_state.value.settlementBucket == bucket) return
        // Old rows are cleared so they never show under the new bucket while it loads.
        _state.update { it.copy(settlementBucket = bucket, settlements = emptyList()) }
        refreshSettlements()
    }

    fun refreshSettlements() {
        val storeId = container.stockOps.provisioningStore.credentials()?.storeId
        val api = container.stockOps.apiClient()
        // Unprovisioned devices mark settlements unavailable instead of showing an error status.
        if (api == null || storeId == null) {
            _state.update {
                it.copy(
                    settlementBusy = false,
                    settlementsUnavailable = true,
                )
            }
            return
        }
        val bucket = _state.value.settlementBucket
        _state.update { it.copy(settlementBusy = true, settlementsUnavailable = false) }
        container.stockOps.scope.launch {
            loadSettlements(api, storeId, bucket)
        }
    }

    /** Loads the detail of one settlement. */
    fun openSettlement(id: UUID) {
        val api = container.stockOps.apiClient()
        // Only the API client is needed here, because the settlement id already identifies the
        // record.
        if (api == null) {
            _state.update { it.copy(settlementsUnavailable = true) }
            return
        }
        _state.update { it.copy(settlementDetailBusy = true) }
        container.stockOps.scope.launch {
            loadSettlement(api, id)
        }
    }

    fun closeSettlementDetail() {
        _state.update { it.copy(openSettlement = null) }
    }

    fun askForPin(purpose: SettlementPinPurpose) {
        _state.update {
            // Clears any earlier status so an old message is not shown beside the PIN prompt.
            it.copy(pinRequest = purpose, status = QuickReceiveStatus.None)
        }
    }

    fun dismissPin() {
        _state.update { it.copy(pinRequest = null) }
    }

    fun dismissPayoutMethod() {
        _state.update { it.copy(payoutMethodRequest = null) }
    }

    /** Resolves an employee PIN through the stock-ops API client. */
    suspend fun resolvePin(pin: String): PinResolution =
        resolveEmployeePin(container.stockOps.apiClient(), pin)

    /**
     * Sets the receiver to the signed-in employee, or to the device label
     * when nobody is signed in.
     */
    private fun captureReceiver() {
        // With nobody signed in, receiverEmployeeId becomes null.
        val employee = container.stockOps.session.employee.value
        _state.update {
            it.copy(
                receiver = employee?.name ?: deviceLabel,
                receiverEmployeeId = employee?.employeeId,
            )
        }
    }

    private companion object
}
