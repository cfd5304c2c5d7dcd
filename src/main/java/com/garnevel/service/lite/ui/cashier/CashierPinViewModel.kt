package com.garnevel.service.lite.ui.cashier

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.data.CrossDeviceTillGuard
import com.garnevel.core.data.RemoteActiveTill
import com.garnevel.core.data.TillFloatPolicy
import com.garnevel.core.data.TillOpenDecision
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Employee
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.service.lite.R
import com.garnevel.service.lite.di.AppContainer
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
 * State and logic for the cashier PIN screen: PIN entry, opening (or resuming)
 * the cashier's till and the opening-float prompt.
 */
class CashierPinViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(CashierPinUiState())
    val state: StateFlow<CashierPinUiState> = _state.asStateFlow()

    /**
     * Only the length is published in the state; the digits stay here.
     */
    private var pin = ""

    /** The app update controller. */
    val updateController: UpdateController get() = container.updateController

    /** Demo roster source. */
    fun demoRoster(): (suspend () -> List<DemoRosterRow>)? = container.demoRoster()

    /**
     * Reset the PIN entry and greeting and, when the device is provisioned,
     * refresh the employee roster and the update status in the background.
     */
    fun onAppear() {
        val credentials = container.provisioningStore.credentials()
        pin = ""
        _state.update {
            // Builds a fresh state instead of copying, so `busy`, `verified`, `error` and the
            // float overlay are all reset.
            CashierPinUiState(
                greeting = greetingForNow(),
                orgName = credentials?.orgName ?: "",
                storeName = credentials?.storeName ?: "",
                syncing = credentials != null
            )
        }
        // Without credentials there is nothing to refresh.
        if (credentials == null) return
        refreshOnAppear()
    }

    private fun refreshOnAppear() {
        container.scope.launch {
            // Sync the employee roster.
            runCatching {
                withContext(Dispatchers.IO) { container.employeeSyncClient()?.syncAll() }
            }
            // Cleared whether the sync succeeded, failed or had no client, because `runCatching`
            // swallows any failure.
            _state.update { it.copy(syncing = false) }
            // Re-check for an app update.
            runCatching { container.updateController.refreshSafely() }
        }
    }

    /** Append a digit; after the 6th, verify the PIN. */
    fun onDigit(digit: String) {
        // Input is ignored while a check runs, after verification, or once six digits are held.
        if (_state.value.busy || _state.value.verified || pin.length >= 6) return
        pin += digit
        _state.update { it.copy(pinLength = pin.length, pinError = false, tillOpenElsewhere = false) }
        // Verification starts exactly when the sixth digit arrives.
        if (pin.length == 6) verify()
    }

    fun onBackspace() {
        // Unlike `onClear`, this leaves `blockedElsewhere` as it is.
        if (_state.value.busy || pin.isEmpty()) return
        pin = pin.dropLast(1)
        _state.update { it.copy(pinLength = pin.length, pinError = false) }
    }

    fun onClear() {
        if (_state.value.busy || pin.isEmpty()) return
        pin = ""
        _state.update { it.copy(pinLength = 0, pinError = false, tillOpenElsewhere = false) }
    }

    /** Clears the verified flag once it has been handled. */
    fun onVerifiedHandled() = _state.update { it.copy(verified = false) }

    private var pendingCashier: Employee? = null

    private fun verify() {
        // Capture the PIN before launching, because the coroutine may clear `pin` before it
        // finishes.
        val entered = pin
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val unlocked = withContext(Dispatchers.IO) {
                container.employeeStore.findByPin(entered)
            }
            if (unlocked == null) {
                // A PIN with no match clears the entry and shows the error.
                pin = ""
                _state.update { it.copy(pinLength = 0, pinError = true, busy = false) }
                return@launch
            }
            val deviceId = container.requestContext.deviceId ?: EMPTY_UUID
            val localTill = withContext(Dispatchers.IO) {
                container.tillStore.latestForCashier(unlocked.employeeId)
            }
            val isOpen = localTill?.status == SalesTillStatus.Open ||
                localTill?.status == SalesTillStatus.New
            // A local till that is Open or New skips the remote lookup, so the guard then judges
            // only the local till and this device.
            val remoteTill = if (isOpen) RemoteActiveTill.None
                else container.lookupActiveTill(unlocked.employeeId)
            // The guard refuses to open a drawer that is held elsewhere.
            if (CrossDeviceTillGuard.decide(localTill, remoteTill, deviceId) is TillOpenDecision.BlockedElsewhere) {
                // The entry is cleared so the cashier must re-enter the PIN after being blocked.
                pin = ""
                _state.update { it.copy(pinLength = 0, busy = false, tillOpenElsewhere = true) }
                return@launch
            }
            // No float needs to be counted: open (or resume) straight away.
            if (!TillFloatPolicy.mustAsk(localTill)) {
                // No float was counted, so zero is passed as the starting cash.
                openTill(unlocked, BigDecimal.ZERO, isOpen)
                return@launch
            }
            // Ask for the counted opening float, seeded from a suggested amount.
            val storePos = withContext(Dispatchers.IO) {
                // A failed lookup becomes null, and the float suggestion is still computed without
                // it.
                runCatching { container.posDeviceStore.byId(deviceId) }.getOrNull()
            }
            // The most recent close on this device helps seed the suggestion.
            val lastClose = withContext(Dispatchers.IO) {
                // A failure reading closed tills becomes null rather than aborting the float
                // prompt.
                runCatching {
                    TillFloatPolicy.lastClosedOnDevice(
                        container.tillStore.closedTills(), deviceId
                    )
                }.getOrNull()
            }
            // Held until the float is confirmed or cancelled; `onFloatConfirmed` does nothing
            // without it.
            pendingCashier = unlocked
            _state.update {
                it.copy(
                    busy = false,
                    pendingFloat = true,
                    floatText = TillFloatPolicy.asAmountText(
                        TillFloatPolicy.suggested(storePos, localTill, lastClose)
                    ),
                    cashierName = unlocked.name
                )
            }
        }
    }

    // ── Opening-float overlay ───────────────────────────────────────────────
    fun onFloatKey(key: String) =
        _state.update { it.copy(floatText = TillFloatPolicy.applyKey(it.floatText, key)) }

    fun onFloatDelete() = _state.update { it.copy(floatText = it.floatText.dropLast(1)) }

    fun onFloatClear() = _state.update { it.copy(floatText = "") }

    fun onFloatConfirmed() {
        val cashier = pendingCashier ?: return
        // While busy, a repeated confirm cannot start a second open.
        if (_state.value.busy) return
        val floatAmount = TillFloatPolicy.parse(_state.value.floatText)
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            runCatching { openTill(cashier, floatAmount, false) }
                .onFailure { _state.update { it.copy(busy = false) } }
        }
    }

    fun onFloatCancelled() {
        // Cancelling also discards the PIN, so the cashier starts over.
        pendingCashier = null; pin = ""
        _state.update { it.copy(pinLength = 0, busy = false, pendingFloat = false, floatText = "") }
    }

    /** Open (or resume) the drawer and hand the cashier to the till. */
    private suspend fun openTill(employee: Employee, startingCash: BigDecimal, resuming: Boolean) {
        val deviceId = container.requestContext.deviceId ?: EMPTY_UUID
        val storeId = container.requestContext.storeId ?: EMPTY_UUID
        val today = LocalDate.now(container.tenantZone())
        // The open-or-resume choice is made from a fresh read of the cashier's latest till, not
        // from the caller's flag, so a till that changed after PIN entry is still handled by its
        // current status.
        val existing = withContext(Dispatchers.IO) {
            container.tillStore.latestForCashier(employee.employeeId)
        }
        val isOpen = existing?.status == SalesTillStatus.Open ||
            existing?.status == SalesTillStatus.New
        // Reconcile the till number of the drawer being resumed.
        if (isOpen && existing != null) {
            runCatching { container.reconcileTillNumber(existing) }
        }
        // Draw a new till sequence only when a fresh drawer is opened; a resume
        // must not spend one.
        val sequence = if (isOpen) null else container.nextTillSequence(today, deviceId)
        val till = withContext(Dispatchers.IO) {
            if (isOpen) {
                // Resume against the cashier's existing drawer.
                container.tillWriter.openOrResume(
                    cashier = employee, deviceId = deviceId, storeId = storeId,
                    date = today, now = OffsetDateTime.now(),
                    startingCash = startingCash
                )
            } else {
                // Open a fresh drawer under the shared till sequence.
                container.openWithSharedTillSequence(
                    deviceId = deviceId,
                    date = today,
                    sequence = sequence,
                    create = { seq ->
                        container.tillWriter.openOrResume(
                            cashier = employee, deviceId = deviceId, storeId = storeId,
                            date = today, now = OffsetDateTime.now(), sequence = seq,
                            startingCash = startingCash
                        )
                    },
                    number = { it.no },
                )
            }
        }
        // Set the current till before raising `verified`, so navigation sees the new till.
        container.currentTill = till
        pendingCashier = null
        _state.update { it.copy(pendingFloat = false, floatText = "") }
        // Flag the verified cashier for navigation.
        _state.update { it.copy(busy = false, verified = true, cashierName = employee.name) }
    }

    private fun greetingForNow(): String {
        // Hours 0–11 give the morning greeting, 12–16 the afternoon one and 17–23 the evening one;
        // for example, 16:59 is afternoon.
        val hour = LocalTime.now().hour
        return when {
            hour >= 17 -> container.text(R.string.svc_greeting_evening)
            hour >= 12 -> container.text(R.string.svc_greeting_afternoon)
            else -> container.text(R.string.svc_greeting_morning)
        }
    }
}
