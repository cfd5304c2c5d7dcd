package com.garnevel.qsr.lite.ui.cashier

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.data.CrossDeviceTillGuard
import com.garnevel.core.data.RemoteActiveTill
import com.garnevel.core.data.TillFloatPolicy
import com.garnevel.core.data.TillOpenDecision
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Employee
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.qsr.lite.di.AppContainer
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the cashier PIN screen: accumulates typed PIN digits (auto-verifying at 6),
 * asks for a starting float when the policy requires it, opens a till for the matched
 * cashier and then marks the state as verified.
 */
class CashierPinViewModel(private val container: AppContainer) {
    private val _state = MutableStateFlow(CashierPinUiState())
    val state: StateFlow<CashierPinUiState> = _state.asStateFlow()

    private var pin = ""
    private var pendingCashier: Employee? = null

    /** The container's update controller. */
    val updateController: UpdateController get() = container.updateController

    fun demoRoster(): (suspend () -> List<DemoRosterRow>)? = container.demoRoster()

    fun onAppear() {
        val credentials = container.provisioningStore.credentials()
        pin = ""
        // Replaces the whole state, clearing any error, busy, verified or float-entry leftovers
        // from a previous visit.
        _state.update { CashierPinUiState(greeting = greetingForNow(), orgName = credentials?.orgName.orEmpty(), storeName = credentials?.storeName.orEmpty(), syncing = credentials != null) }
        // Unprovisioned devices skip the employee sync and update refresh.
        if (credentials == null) return
        refreshOnAppear()
    }

    /**
     * Best-effort employee sync, then clears the flag set in [onAppear] and refreshes
     * the update status. Failures are ignored.
     */
    private fun refreshOnAppear() {
        container.scope.launch {
            // A null sync client skips syncing, and sync exceptions are swallowed.
            runCatching { withContext(Dispatchers.IO) { container.employeeSyncClient()?.syncAll() } }
            _state.update { it.copy(syncing = false) }
            runCatching { container.updateController.refreshSafely() }
        }
    }

    fun onDigit(digit: String) {
        // At most six digits are kept, so the sixth digit triggers verify() only once.
        if (_state.value.busy || _state.value.verified || pin.length >= 6) return
        pin += digit
        _state.update { it.copy(pinLength = pin.length, pinError = false, tillOpenElsewhere = false) }
        if (pin.length == 6) verify()
    }

    fun onBackspace() {
        if (_state.value.busy || pin.isEmpty()) return
        pin = pin.dropLast(1)
        _state.update { it.copy(pinLength = pin.length, pinError = false) }
    }

    fun onClear() {
        if (_state.value.busy || pin.isEmpty()) return
        pin = ""
        _state.update { it.copy(pinLength = 0, pinError = false, tillOpenElsewhere = false) }
    }

    fun onVerifiedHandled() {
        _state.update { it.copy(verified = false) }
    }

    private fun verify() {
        // Snapshot the PIN before launching so the lookup uses exactly the six digits that
        // triggered verification.
        val entered = pin
        // Set busy synchronously so digit, backspace and clear input is ignored until the lookup
        // settles.
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val cashier = withContext(Dispatchers.IO) { container.employeeStore.findByPin(entered) }
            if (cashier == null) {
                pin = ""
                // A wrong PIN clears the entry and shows the error until the next keypress.
                _state.update { it.copy(pinLength = 0, pinError = true, busy = false) }
                return@launch
            }
            // If this cashier's till is open on another device, block before the float
            // prompt. A locally open/new till needs no server lookup; otherwise ask the
            // server for the cashier's active till.
            val deviceId = container.requestContext.deviceId ?: EMPTY_UUID
            val local = withContext(Dispatchers.IO) { container.tillStore.latestForCashier(cashier.employeeId) }
            val locallyOpen = local?.status == SalesTillStatus.Open || local?.status == SalesTillStatus.New
            // A locally Open or New till skips the server lookup altogether.
            val active = if (locallyOpen) RemoteActiveTill.None else container.lookupActiveTill(cashier.employeeId)
            if (CrossDeviceTillGuard.decide(local, active, deviceId) is TillOpenDecision.BlockedElsewhere) {
                // Blocked sign-ins drop the PIN. The blockedElsewhere banner stays until the next
                // digit or clear, because backspace does nothing on an empty PIN.
                pin = ""
                _state.update { it.copy(pinLength = 0, busy = false, tillOpenElsewhere = true) }
                return@launch
            }
            // Open straight away when the policy doesn't require a float.
            if (!TillFloatPolicy.mustAsk(local)) {
                // With no float required, the till opens with zero starting cash.
                openTill(cashier, BigDecimal.ZERO)
                return@launch
            }
            // Confirm the float (pre-filled with a suggested amount) before opening.
            val device = withContext(Dispatchers.IO) { runCatching { container.posDeviceStore.byId(deviceId) }.getOrNull() }
            val predecessor = withContext(Dispatchers.IO) { runCatching { TillFloatPolicy.lastClosedOnDevice(container.tillStore.closedTills(), deviceId) }.getOrNull() }
            // Held across the float modal. onFloatConfirmed does nothing while this is null.
            pendingCashier = cashier
            _state.update { it.copy(busy = false, pendingFloat = true, floatText = TillFloatPolicy.asAmountText(TillFloatPolicy.suggested(device, local, predecessor)), cashierName = cashier.name) }
        }
    }

    // --- float-entry modal actions -------------------------------------------
    fun onFloatKey(key: String) = _state.update { it.copy(floatText = TillFloatPolicy.applyKey(it.floatText, key)) }
    fun onFloatDelete() = _state.update { it.copy(floatText = it.floatText.dropLast(1)) }
    fun onFloatClear() = _state.update { it.copy(floatText = "") }

    fun onFloatConfirmed() {
        val cashier = pendingCashier ?: return
        // Ignore repeated confirm taps while a till is already being opened.
        if (_state.value.busy) return
        val float = TillFloatPolicy.parse(_state.value.floatText)
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            runCatching { openTill(cashier, float) }
                .onFailure { _state.update { it.copy(busy = false) } }
        }
    }

    fun onFloatCancelled() {
        pendingCashier = null
        pin = ""
        // Cancelling the float discards the PIN, so the cashier must type it again.
        _state.update { it.copy(pinLength = 0, busy = false, pendingFloat = false, floatText = "") }
    }

    /**
     * Open (or resume) the cashier's till with [startingCash], make it the current till
     * and mark the state as verified.
     */
    private suspend fun openTill(cashier: Employee, startingCash: BigDecimal) {
        val deviceId = container.requestContext.deviceId ?: EMPTY_UUID
        val storeId = container.requestContext.storeId ?: EMPTY_UUID
        val date = LocalDate.now(container.tenantZone())
        // A fresh open takes a till number from the shared per-device/date sequence; a
        // resume of the cashier's still-open till keeps its own number.
        val existing = withContext(Dispatchers.IO) { container.tillStore.latestForCashier(cashier.employeeId) }
        val locallyOpen = existing?.status == SalesTillStatus.Open || existing?.status == SalesTillStatus.New
        // Reconcile a still-open till's number first; failures are ignored.
        if (locallyOpen && existing != null) runCatching { container.reconcileTillNumber(existing) }
        // Only a fresh open consults the shared counter.
        val minSeq = if (locallyOpen) null else container.nextTillSequence(date, deviceId)
        val till = withContext(Dispatchers.IO) {
            if (locallyOpen) {
                container.tillWriter.openOrResume(cashier, deviceId, storeId, date, OffsetDateTime.now(), startingCash = startingCash)
            } else {
                // The first lambda opens with the candidate number it is given. The second reads
                // the assigned number back from the resulting till.
                container.openWithSharedTillSequence(deviceId, date, minSeq, { given -> container.tillWriter.openOrResume(cashier, deviceId, storeId, date, OffsetDateTime.now(), given, startingCash) }, { it.no })
            }
        }
        // Set the current till before verified flips, so anything reacting to verified already
        // sees it.
        container.currentTill = till
        pendingCashier = null
        _state.update { it.copy(pendingFloat = false, floatText = "") }
        _state.update { it.copy(busy = false, verified = true, cashierName = cashier.name) }
    }

    private fun greetingForNow(): String {
        // Hours 0–11 give morning, 12–16 give afternoon, and 17–23 give evening.
        val h = LocalTime.now().hour
        if (h >= 17) return "Good Evening"
        if (h >= 12) return "Good Afternoon"
        return "Good Morning"
    }
}
