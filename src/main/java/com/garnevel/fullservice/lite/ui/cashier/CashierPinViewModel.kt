package com.garnevel.fullservice.lite.ui.cashier

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.data.CrossDeviceTillGuard
import com.garnevel.core.data.RemoteActiveTill
import com.garnevel.core.data.TillFloatPolicy
import com.garnevel.core.data.TillOpenDecision
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.fullservice.lite.di.AppContainer
import java.math.BigDecimal
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Cashier PIN pad. A six-digit PIN is looked up with `findByPin`, the one-open-till-per-cashier
 * rule is checked across devices, an opening float is asked for when the policy requires it,
 * and the opened or resumed `SalesTill` is handed to the container as the current till.
 */
class CashierPinViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(CashierPinUiState())
    val state: StateFlow<CashierPinUiState> = _state.asStateFlow()

    private var pin: String = ""

    fun onAppear() {
        val creds = container.provisioningStore.credentials()
        pin = ""
        _state.update {
            CashierPinUiState(
                greeting = greetingForNow(),
                orgName = creds?.orgName.orEmpty(),
                storeName = creds?.storeName.orEmpty(),
                syncing = creds != null,
            )
        }
        if (creds != null) refreshOnAppear()
    }

    /**
     * For a provisioned device: pull a fresh staff roster off the main thread, then quietly
     * check for a newer app version. Failures of either step are ignored.
     */
    private fun refreshOnAppear() {
        container.scope.launch {
            runCatching { kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                container.employeeSyncClient()?.syncAll()
            } }
            // `refreshing` is cleared once the roster sync ends, whether or not it succeeded, and
            // before the update check, so that check never holds the spinner.
            _state.update { it.copy(syncing = false) }
            // Quiet update check on the lock screen.
            runCatching { container.updateController.refreshSafely() }
        }
    }

    fun onDigit(digit: String) {
        val s = _state.value
        // Digits are ignored while a check runs, after success until `onVerifiedHandled`, and once
        // six are entered, so a seventh digit never reaches `verify`.
        if (s.busy || s.verified || pin.length >= 6) return
        pin += digit
        // A new digit clears the wrong-PIN and blocked-elsewhere messages; backspace clears only
        // the wrong-PIN message.
        _state.update { it.copy(pinLength = pin.length, pinError = false, tillOpenElsewhere = false) }
        // Reaching six digits submits automatically; there is no separate enter key.
        if (pin.length == 6) verify()
    }

    fun onBackspace() {
        if (_state.value.busy) return
        if (pin.isEmpty()) return
        pin = pin.dropLast(1)
        _state.update { it.copy(pinLength = pin.length, pinError = false) }
    }

    fun onClear() {
        if (_state.value.busy) return
        if (pin.isEmpty()) return
        pin = ""
        _state.update { it.copy(pinLength = 0, pinError = false, tillOpenElsewhere = false) }
    }

    fun onVerifiedHandled() {
        // The screen calls this after acting on `verified`, so the keypad accepts digits again.
        _state.update { it.copy(verified = false) }
    }

    private fun verify() {
        // The PIN is copied before launching, because `pin` is cleared on failure and can be
        // changed by the keypad while the lookup runs.
        val entered = pin
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val employee = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                container.employeeStore.findByPin(entered)
            }
            // An unknown PIN clears the entry so the next attempt starts from the first digit.
            if (employee == null) {
                pin = ""
                _state.update { it.copy(pinLength = 0, pinError = true, busy = false) }
                return@launch
            }
            val deviceId = container.requestContext.deviceId ?: EMPTY_UUID

            // At most one open till per cashier across all of their devices (local + remote),
            // checked before any prompt or open.
            val localTill = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                container.tillStore.latestForCashier(employee.employeeId)
            }
            val localOpen = localTill != null &&
                (localTill.status == SalesTillStatus.Open || localTill.status == SalesTillStatus.New)
            // The remote lookup runs only when no local till is Open or New; a locally open till
            // already settles the decision, so `RemoteActiveTill.None` stands in without asking.
            val remoteActive = if (localOpen) RemoteActiveTill.None
                else container.lookupActiveTill(employee.employeeId)  // only asked when no local till is open
            val decision = CrossDeviceTillGuard.decide(localTill, remoteActive, thisDeviceId = deviceId)
            if (decision is TillOpenDecision.BlockedElsewhere) {
                pin = ""
                _state.update { it.copy(pinLength = 0, busy = false, tillOpenElsewhere = true) }
                return@launch
            }

            // No opening float needed → open straight in with zero starting cash.
            if (!TillFloatPolicy.mustAsk(localTill)) {
                openTill(employee, BigDecimal.ZERO)
                return@launch
            }

            // Otherwise ask for the float, pre-filled with a suggestion.
            val posDevice = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                runCatching { container.posDeviceStore.byId(deviceId) }.getOrNull()
            }
            // The last till closed on this device, or null when there is none or the lookup fails.
            val lastClosedOnDevice = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                runCatching {
                    TillFloatPolicy.lastClosedOnDevice(
                        container.tillStore.closedTills(), deviceId,
                    )
                }.getOrNull()
            }
            val suggestedFloat = TillFloatPolicy.suggested(
                device = posDevice,
                latestForCashier = localTill,
                lastClosedOnDevice = lastClosedOnDevice,
            )
            // Set before the prompt appears, so `onFloatConfirmed` has a cashier to open for;
            // while it is null, confirming does nothing.
            pendingCashier = employee
            _state.update {
                it.copy(
                    busy = false,
                    pendingFloat = true,
                    floatText = TillFloatPolicy.asAmountText(suggestedFloat),
                    cashierName = employee.name,
                )
            }
        }
    }

    /** The cashier whose PIN was just verified, awaiting their opening float confirmation. */
    private var pendingCashier: com.garnevel.core.model.Employee? = null

    // --- Opening-float prompt ---
    fun onFloatKey(key: String) {
        _state.update {
            it.copy(floatText = TillFloatPolicy.applyKey(it.floatText, key))
        }
    }

    fun onFloatDelete() {
        // On empty text `dropLast` returns it unchanged, so extra deletes are harmless.
        _state.update { it.copy(floatText = it.floatText.dropLast(1)) }
    }

    fun onFloatClear() {
        _state.update { it.copy(floatText = "") }
    }

    /** Confirm the typed float → open the till with it. */
    fun onFloatConfirmed() {
        val cashier = pendingCashier ?: return
        // `busy` blocks a second tap from launching a second open while the first is running.
        if (_state.value.busy) return
        val floatAmount = TillFloatPolicy.parse(_state.value.floatText)
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            runCatching { openTill(cashier, floatAmount) }
                .onFailure { _state.update { it.copy(busy = false) } }
        }
    }

    /** Cancel the float prompt → back to the PIN keypad. */
    fun onFloatCancelled() {
        pendingCashier = null
        pin = ""
        _state.update { it.copy(pendingFloat = false, floatText = "", busy = false, pinLength = 0) }
    }

    /** Open (or resume) the cashier's till with the given starting cash and mark the PIN as verified.
     *  Used with zero cash when no float is asked for, and after the opening-float prompt. */
    private suspend fun openTill(employee: com.garnevel.core.model.Employee, startingCash: java.math.BigDecimal) {
        val deviceId = container.requestContext.deviceId ?: EMPTY_UUID
        val storeId = container.requestContext.storeId ?: EMPTY_UUID

        val today = java.time.LocalDate.now(container.tenantZone())
        // A still-open latest local till is resumed; its till number is reconciled first,
        // and a failed reconcile doesn't stop the resume.
        val existing = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Re-read here instead of reusing the till from `verify`, so the choice between
            // resuming and opening fresh reflects the store when the till is actually opened,
            // after any wait at the float prompt.
            container.tillStore.latestForCashier(employee.employeeId)
        }
        val resumingLatest = existing?.status == SalesTillStatus.Open || existing?.status == SalesTillStatus.New
        if (resumingLatest && existing != null) {
            runCatching { container.reconcileTillNumber(existing) }
        }
        // A fresh till takes its number from the shared per-device, per-day sequence.
        val nextSeq = if (resumingLatest) null else container.nextTillSequence(today, deviceId)
        val resolved = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            if (resumingLatest) {
                container.tillWriter.openOrResume(
                    cashier = employee, deviceId = deviceId, storeId = storeId,
                    date = today, now = java.time.OffsetDateTime.now(),
                    startingCash = startingCash,
                )
            } else {
                container.openWithSharedTillSequence(
                    deviceId = deviceId, date = today, knownSequence = nextSeq,
                    create = { seq ->
                        container.tillWriter.openOrResume(
                            cashier = employee, deviceId = deviceId, storeId = storeId,
                            date = today, now = java.time.OffsetDateTime.now(),
                            sequence = seq, startingCash = startingCash,
                        )
                    },
                    number = { it.no },
                )
            }
        }
        // The current till is set before `verified` turns true, so anything reacting to `verified`
        // already sees the till.
        container.currentTill = resolved

        pendingCashier = null
        _state.update { it.copy(pendingFloat = false, floatText = "") }
        _state.update { it.copy(busy = false, verified = true, cashierName = employee.name) }
    }

    private fun greetingForNow(): String {
        // Hours 0–11 give morning, 12–16 afternoon and 17–23 evening, using the device's local
        // time.
        val hour = java.time.LocalTime.now().hour
        return when {
            hour >= 17 -> "Good Evening"
            hour >= 12 -> "Good Afternoon"
            else -> "Good Morning"
        }
    }

    /** Loader for the org's demo staff roster. */
    fun demoRoster(): (suspend () -> List<DemoRosterRow>)? =
        container.demoRoster()

    /** The in-process app-update controller. */
    val updateController: UpdateController get() = container.updateController
}
