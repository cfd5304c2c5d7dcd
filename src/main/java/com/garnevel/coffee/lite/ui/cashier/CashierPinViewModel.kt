/*
 * Runs a six-digit PIN keypad that signs a floor cashier in and makes sure they hold a till.
 * Digits build up in the private `pin`, and the sixth digit starts `verify`. That check either
 * opens the till at once or parks the employee in `pendingCashier` and shows a float keypad, whose
 * confirm leads to the same `openTill`. The `busy` flag blocks keypad input while a coroutine
 * runs. `verified` ends the flow and stays set until the UI calls `onVerifiedHandled`.
 */
package com.garnevel.coffee.lite.ui.cashier

import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.data.CrossDeviceTillGuard
import com.garnevel.core.data.RemoteActiveTill
import com.garnevel.core.data.TillFloatPolicy
import com.garnevel.core.data.TillOpenDecision
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Employee
import com.garnevel.core.model.SalesTillStatus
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
 * Floor-cashier PIN gate: keypad → verify against the local roster → ensure a till is
 * open (else open one, prompting for the float first when needed) → signed in. Roster
 * refresh and the update check are best-effort. Work runs on [AppContainer.scope].
 */
class CashierPinViewModel(private val container: AppContainer) {

    /**
     * Only the digit count is published here; the PIN itself stays in `pin`.
     */
    private val _state = MutableStateFlow(CashierPinUiState())
    val state: StateFlow<CashierPinUiState> = _state.asStateFlow()

    val updateController: UpdateController get() = container.updateController

    private var pin: String = ""

    // Demo roster as resolved by the container.
    fun demoRoster(): (suspend () -> List<DemoRosterRow>)? = container.demoRoster()

    // Cashier waiting for the float to be confirmed before the till is opened.
    private var pendingCashier: Employee? = null

    /**
     * Builds a brand-new state instead of copying, so flags left over from an earlier visit (busy,
     * verified, float prompt, errors) are dropped.
     */
    fun onAppear() {
        val creds = container.provisioningStore.credentials()
        pin = ""
        _state.update {
            CashierPinUiState(
                greeting = greetingForNow(),
                orgName = creds?.orgName ?: "",
                storeName = creds?.storeName ?: "",
                syncing = creds != null,
            )
        }
        creds ?: return // unenrolled: nothing to refresh
        container.scope.launch {
            // A failed sync is swallowed, so `syncing` is still cleared before the update check
            // runs.
            runCatching {
                withContext(Dispatchers.IO) { container.employeeSyncClient()?.syncAll() }
            }
            _state.update { it.copy(syncing = false) }
            runCatching { container.updateController.refreshSafely() }
        }
    }

    fun onDigit(digit: String) {
        // Digits are ignored while a lookup runs, after sign-in and once six are entered.
        if (_state.value.busy || _state.value.verified || pin.length >= 6) return
        pin += digit
        _state.update { it.copy(pinLength = pin.length, pinError = false, tillOpenElsewhere = false) }
        // There is no submit key: the sixth digit starts verification on its own.
        if (pin.length == 6) verify()
    }

    fun onBackspace() {
        // Unlike `onDigit` and `onClear`, this leaves `tillOpenElsewhere` as it is.
        if (_state.value.busy || pin.isEmpty()) return
        pin = pin.dropLast(1)
        _state.update { it.copy(pinLength = pin.length, pinError = false) }
    }

    fun onClear() {
        if (_state.value.busy || pin.isEmpty()) return
        pin = ""
        _state.update { it.copy(pinLength = 0, pinError = false, tillOpenElsewhere = false) }
    }

    /**
     * Until this runs, `onDigit` rejects every key because `verified` is still true.
     */
    fun onVerifiedHandled() {
        _state.update { it.copy(verified = false) }
    }

    private fun verify() {
        // Copied before launching so the lookup uses the PIN exactly as it stood at the sixth
        // digit.
        val enteredPin = pin
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val cashier = withContext(Dispatchers.IO) { container.employeeStore.findByPin(enteredPin) }
            // Unknown PIN: the entry is wiped and the error flag shown, ready for a new attempt.
            if (cashier == null) {
                pin = ""
                _state.update {
                    it.copy(busy = false, pinError = true, pinLength = 0)
                }
                return@launch
            }
            val deviceId = container.requestContext.deviceId ?: EMPTY_UUID
            val latest = withContext(Dispatchers.IO) { container.tillStore.latestForCashier(cashier.employeeId) }
            // Local first; ask the backend only when no open/new till is visible locally.
            val remote = if (latest?.status == SalesTillStatus.Open || latest?.status == SalesTillStatus.New) {
                RemoteActiveTill.None
            } else {
                container.lookupActiveTill(cashier.employeeId)
            }
            // When the guard rules the cashier's till active on another device, the entry resets
            // and the elsewhere banner shows instead of an error.
            if (CrossDeviceTillGuard.decide(latest, remote, deviceId) is TillOpenDecision.BlockedElsewhere) {
                pin = ""
                _state.update {
                    it.copy(busy = false, tillOpenElsewhere = true, pinLength = 0)
                }
                return@launch
            }
            if (!TillFloatPolicy.mustAsk(latest)) {
                // No float prompt needed: open the till directly with a zero float.
                openTill(cashier, BigDecimal.ZERO)
                return@launch
            }
            // Each lookup falls back to null on failure, so a suggested float is still computed
            // from whatever is available.
            val device = withContext(Dispatchers.IO) {
                runCatching { container.posDeviceStore.byId(deviceId) }.getOrNull()
            }
            val lastThisDevice = withContext(Dispatchers.IO) {
                runCatching { TillFloatPolicy.lastClosedOnDevice(container.tillStore.closedTills(), deviceId) }
                    .getOrNull()
            }
            // Held for `onFloatConfirmed`; `busy` is cleared so the float keys work while the
            // prompt is up.
            pendingCashier = cashier
            _state.update {
                it.copy(
                    busy = false,
                    pendingFloat = true,
                    floatText = TillFloatPolicy.asAmountText(
                        TillFloatPolicy.suggested(device, latest, lastThisDevice)
                    ),
                    cashierName = cashier.name,
                )
            }
        }
    }

    // Float draft input, filtered by TillFloatPolicy.applyKey.
    fun onFloatKey(key: String) {
        // Every keystroke goes through `applyKey`, which decides what the draft text becomes.
        _state.update { it.copy(floatText = TillFloatPolicy.applyKey(it.floatText, key)) }
    }

    fun onFloatDelete() {
        // Deleting from an empty draft leaves it empty.
        _state.update { it.copy(floatText = it.floatText.dropLast(1)) }
    }

    fun onFloatClear() {
        _state.update { it.copy(floatText = "") }
    }

    fun onFloatConfirmed() {
        // Without a parked cashier there is nothing to open; the busy check stops a second tap
        // from opening twice.
        val cashier = pendingCashier ?: return
        if (_state.value.busy) return
        // Parsed from the draft as it stands at the tap, before any further edits.
        val amount = TillFloatPolicy.parse(_state.value.floatText)
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            // On failure only `busy` is reset: the prompt and `pendingCashier` stay, so the
            // cashier can confirm again.
            runCatching { openTill(cashier, amount) }
                .onFailure { _state.update { it.copy(busy = false) } }
        }
    }

    fun onFloatCancelled() {
        // Drops the parked cashier and returns to an empty keypad with the float prompt closed.
        pendingCashier = null
        pin = ""
        _state.update {
            it.copy(pinLength = 0, busy = false, pendingFloat = false, floatText = "")
        }
    }

    /**
     * Shared by the direct path in `verify` and the float confirm. It re-reads the latest till
     * instead of reusing the one `verify` saw.
     */
    private suspend fun openTill(cashier: Employee, floatDecimal: BigDecimal) {
        val deviceId = container.requestContext.deviceId ?: EMPTY_UUID
        val storeId = container.requestContext.storeId ?: EMPTY_UUID
        val day = LocalDate.now(container.tenantZone())
        // A resumed open/new till keeps its number; only a new open reserves a sequence.
        val existing = withContext(Dispatchers.IO) { container.tillStore.latestForCashier(cashier.employeeId) }
        // Only an Open or New till counts as resumable; any other status, or none, opens a new
        // till.
        val isResume = existing?.status == SalesTillStatus.Open || existing?.status == SalesTillStatus.New
        // Best-effort fix-up of the resumed till's number.
        if (isResume && existing != null) {
            runCatching { container.reconcileTillNumber(existing) }
        }
        // For a new till, resolve the minimum sequence number to open with.
        val minSeq = if (isResume) null else container.nextTillSequence(day, deviceId)
        // A resume passes no sequence. A new till goes through the shared sequence with `minSeq`,
        // a builder that receives the sequence and an extractor for the resulting number.
        val till = withContext(Dispatchers.IO) {
            if (isResume) {
                container.tillWriter.openOrResume(cashier, deviceId, storeId, day, OffsetDateTime.now(),
                    startingCash = floatDecimal)
            } else {
                // Opens the till under the shared till sequence; `no` is the till number.
                container.openWithSharedTillSequence(
                    deviceId,
                    day,
                    minSeq,
                    { seq -> container.tillWriter.openOrResume(cashier, deviceId, storeId, day,
                        OffsetDateTime.now(), seq, floatDecimal) },
                    { it.no },
                )
            }
        }
        container.currentTill = till
        // Clearing the parked cashier here means a later float confirm returns at once.
        pendingCashier = null
        _state.update { it.copy(pendingFloat = false, floatText = "") }
        // Mark signed in last, once the till is set.
        _state.update { it.copy(busy = false, verified = true, cashierName = cashier.name) }
    }

    private fun greetingForNow(): String {
        // Uses the device's default time zone, not `tenantZone`. For example 11:59 gives morning,
        // 12:00 to 16:59 afternoon and 17:00 onward evening.
        val hour = LocalTime.now().hour
        return when {
            hour >= 17 -> "Good Evening"
            hour >= 12 -> "Good Afternoon"
            else -> "Good Morning"
        }
    }
}
