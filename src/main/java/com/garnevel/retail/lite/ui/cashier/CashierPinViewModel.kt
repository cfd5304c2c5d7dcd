package com.garnevel.retail.lite.ui.cashier

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.data.CrossDeviceTillGuard
import com.garnevel.core.data.RemoteActiveTill
import com.garnevel.core.data.TillFloatPolicy
import com.garnevel.core.data.TillOpenDecision
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Employee
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.retail.lite.di.AppContainer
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
 * State and verification logic for the cashier PIN screen.
 *
 * After the cashier types a 6-digit PIN:
 * - The employee store resolves the cashier by PIN. On no match, surface an error and clear.
 * - A cross-device till guard ([CrossDeviceTillGuard]) blocks the cashier when their
 *   till is active on another device.
 * - Otherwise, if [TillFloatPolicy.mustAsk], move to the **float step** so the opening
 *   float can be counted and confirmed. If not, the till is opened or resumed directly
 *   without prompting.
 */
class CashierPinViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(CashierPinUiState())
    val state: StateFlow<CashierPinUiState> = _state.asStateFlow()

    // The digits entered so far. The UI state only carries their count
    // ([CashierPinUiState.pinLength]) for the dot indicator.
    private var pin = ""

    // The cashier we've PIN-verified but not yet opened a till for — held across the
    // float step and the confirm handler. Only set when [TillFloatPolicy.mustAsk].
    private var pendingCashier: Employee? = null

    // The automatic-update controller, refreshed each time this screen appears.
    val updateController: UpdateController get() = container.updateController
    fun demoRoster(): (suspend () -> List<DemoRosterRow>)? = container.demoRoster()

    fun onAppear() {
        val creds = container.provisioningStore.credentials()
        // The whole state is replaced, dropping any error, blocked, verified or float-step flags
        // left from an earlier visit.
        pin = ""
        _state.update {
            CashierPinUiState(
                greeting = greetingForNow(),
                orgName = creds?.orgName.orEmpty(),
                storeName = creds?.storeName.orEmpty(),
                syncing = creds != null,
            )
        }
        // Only refresh once provisioned.
        if (creds != null) refreshOnAppear()
    }

    /**
     * In the background on each appearance: sync the employee roster, clear the
     * syncing flag, then check for an app update. Failures of either step are
     * ignored. Runs on [AppContainer.scope].
     */
    private fun refreshOnAppear() {
        container.scope.launch {
            // Best-effort roster sync; a missing sync client is simply skipped.
            runCatching { withContext(Dispatchers.IO) { container.employeeSyncClient()?.syncAll() } }
            // Cleared whether or not the sync succeeded, because the sync failure is swallowed
            // above.
            _state.update { it.copy(syncing = false) }
            // Fetch and apply any update; a throw here must not escape the coroutine.
            runCatching { container.updateController.refreshSafely() }
        }
    }

    fun onDigit(digit: String) {
        val s = _state.value
        // Digits are ignored while a lookup or open is running, after a successful verify until it
        // is handled, and once six digits are in, so one PIN never starts two verifies.
        if (s.busy || s.verified || pin.length >= 6) return
        pin += digit
        _state.update { it.copy(pinLength = pin.length, pinError = false, tillOpenElsewhere = false) }
        // There is no submit key: the sixth digit starts verification straight away.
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

    /** Consumed the one-shot [CashierPinUiState.verified] signal after navigating. */
    fun onVerifiedHandled() { _state.update { it.copy(verified = false) } }

    private fun verify() {
        // Captured before launching because the pin field may be reset while the lookup runs.
        val enteredPin = pin
        // Set synchronously, before the coroutine starts, so keypad input that arrives meanwhile
        // is already rejected.
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val cashier = withContext(Dispatchers.IO) { container.employeeStore.findByPin(enteredPin) }
            if (cashier == null) {
                // A wrong PIN clears the entry so the next digit starts a fresh six-digit attempt.
                pin = ""
                _state.update { it.copy(pinLength = 0, pinError = true, busy = false) }
                return@launch
            }
            val deviceId = container.requestContext.deviceId ?: EMPTY_UUID
            val localLatest = withContext(Dispatchers.IO) {
                container.tillStore.latestForCashier(cashier.employeeId)
            }
            // Cross-device guard: skip the remote lookup when the cashier's local till
            // is still live (Open or New).
            val liveHere = localLatest?.status == SalesTillStatus.Open ||
                localLatest?.status == SalesTillStatus.New
            // With a live local till the guard decides from the local row alone, saving a remote
            // call.
            val remote = if (liveHere) RemoteActiveTill.None else container.lookupActiveTill(cashier.employeeId)
            if (CrossDeviceTillGuard.decide(localLatest, remote, deviceId) is TillOpenDecision.BlockedElsewhere) {
                pin = ""
                // The blocked flag stays up through backspace and is cleared only by the next
                // digit or by clear.
                _state.update { it.copy(pinLength = 0, busy = false, tillOpenElsewhere = true) }
                return@launch
            }
            // Decide resume-vs-ask off the local row.
            val mustAsk = TillFloatPolicy.mustAsk(localLatest)
            if (!mustAsk) {
                // No float count needed: open or resume with a 0.00 starting amount.
                openTill(cashier, BigDecimal.ZERO, resuming = liveHere)
                return@launch
            }

            // The opening float must be counted. Fetch the device and its last-closed till
            // to prefill a suggested amount, and move to the float step.
            // onFloatConfirmed performs the open.
            val device = withContext(Dispatchers.IO) {
                // A failed device or closed-till lookup becomes null, so a suggestion is still
                // produced and the float step still opens.
                runCatching { container.posDeviceStore.byId(deviceId) }.getOrNull()
            }
            val lastClosed = withContext(Dispatchers.IO) {
                runCatching { TillFloatPolicy.lastClosedOnDevice(container.tillStore.closedTills(), deviceId) }.getOrNull()
            }
            // Set before the float step is shown so that onFloatConfirmed always finds a cashier.
            pendingCashier = cashier
            _state.update {
                it.copy(
                    busy = false,
                    pendingFloat = true,
                    floatText = TillFloatPolicy.asAmountText(TillFloatPolicy.suggested(device, localLatest, lastClosed)),
                    cashierName = cashier.name,
                )
            }
        }
    }

    // ---- float step --------------------------------------------------------

    /** Keypad edits on the float field, applied through [TillFloatPolicy.applyKey]. */
    fun onFloatKey(key: String) {
        _state.update { it.copy(floatText = TillFloatPolicy.applyKey(it.floatText, key)) }
    }

    fun onFloatDelete() {
        // Works on the state's text directly, so deleting from an empty field leaves it empty.
        _state.update { it.copy(floatText = it.floatText.dropLast(1)) }
    }

    fun onFloatClear() {
        _state.update { it.copy(floatText = "") }
    }

    fun onFloatConfirmed() {
        // Without a pending cashier, for example after the float step was cancelled, confirm does
        // nothing.
        val cashier = pendingCashier ?: return
        // Rejects a repeated tap while an open is already running, which would otherwise start a
        // second open.
        if (_state.value.busy) return
        val starting = TillFloatPolicy.parse(_state.value.floatText)
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            runCatching { openTill(cashier, starting, resuming = false) }
                .onFailure { _state.update { it.copy(busy = false) } }
        }
    }

    fun onFloatCancelled() {
        pendingCashier = null
        // Cancelling returns to an empty PIN entry; the cashier has to type the PIN again.
        pin = ""
        _state.update {
            it.copy(pendingFloat = false, floatText = "", pinLength = 0, busy = false)
        }
    }

    // ---- till open ---------------------------------------------------------

    /**
     * Open (or resume) the cashier's till and publish it as the container's current till,
     * then signal navigation. [resuming] is true when called for a till that is still
     * live on this device (no float was asked); false after a fresh opening float was counted.
     */
    private suspend fun openTill(cashier: Employee, startingCash: BigDecimal, resuming: Boolean) {
        // Device / store come from the request context; an unpaired device uses EMPTY_UUID.
        val ctx = container.requestContext
        val device = ctx.deviceId ?: EMPTY_UUID
        val store = ctx.storeId ?: EMPTY_UUID

        val nowDate = LocalDate.now(container.tenantZone())

        val existing = withContext(Dispatchers.IO) {
            container.tillStore.latestForCashier(cashier.employeeId)
        }
        // Resume is decided from this fresh read, not from the caller, so a till that became Open
        // or New since verification is resumed rather than opened again.
        val resume = existing?.status == SalesTillStatus.Open || existing?.status == SalesTillStatus.New
        if (resume && existing != null) {
            // Best-effort reconcile of the resumed till's number; a failure never blocks the resume.
            runCatching { container.reconcileTillNumber(existing) }
        }
        // A fresh open needs the next shared till sequence for this device and date.
        val peeked: Int? = if (resume) null else container.nextTillSequence(nowDate, device)
        val till = withContext(Dispatchers.IO) {
            if (resume) {
                container.tillWriter.openOrResume(
                    cashier = cashier,
                    deviceId = device,
                    storeId = store,
                    date = nowDate,
                    now = OffsetDateTime.now(),
                    startingCash = startingCash
                )
            } else {
                // Binds the sequence number and writes the till together.
                container.openWithSharedTillSequence(device, nowDate, peeked, { sequence ->
                    container.tillWriter.openOrResume(
                        cashier = cashier,
                        deviceId = device,
                        storeId = store,
                        date = nowDate,
                        now = OffsetDateTime.now(),
                        sequence = sequence,
                        startingCash = startingCash
                    )
                }, { it.no })
            }
        }
        // Published before verified is raised, so the screen reached by navigation already sees
        // this till.
        container.currentTill = till

        // Reset the float step, then signal navigation.
        pendingCashier = null
        _state.update { it.copy(pendingFloat = false, floatText = "") }
        // On success busy is cleared only here (a failed float-confirm open clears it in the
        // caller), so keypad input stays locked until navigation is signalled.
        _state.update { it.copy(busy = false, verified = true, cashierName = cashier.name) }
    }

    private fun greetingForNow(): String {
        // Anything from 17:00 onward is Evening.
        return when (LocalTime.now().hour) {
            in 17..23 -> "Good Evening"
            in 12..16 -> "Good Afternoon"
            else -> "Good Morning"
        }
    }

}
