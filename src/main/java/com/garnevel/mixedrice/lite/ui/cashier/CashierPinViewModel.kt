package com.garnevel.mixedrice.lite.ui.cashier

import com.garnevel.core.data.CrossDeviceTillGuard
import com.garnevel.core.data.RemoteActiveTill
import com.garnevel.core.data.TillFloatPolicy
import com.garnevel.core.data.TillOpenDecision
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Employee
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.mixedrice.lite.di.AppContainer
import java.math.BigDecimal
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns PIN entry and the opening-float question, opens or resumes the cashier's till,
 * and signals the screen once the cashier is verified.
 */
class CashierPinViewModel(private val container: AppContainer) {
    private val _state = MutableStateFlow(CashierPinUiState())
    val state: StateFlow<CashierPinUiState> = _state.asStateFlow()

    /** Update controller of the app container. */
    val updateController: com.garnevel.core.appupdate.UpdateController get() = container.updateController

    /** Demo roster query of the app container. */
    fun demoRoster(): (suspend () -> List<com.garnevel.core.model.DemoRosterRow>)? = container.demoRoster()

    private var pin: String = ""
    // Cashier staged for PIN-verified until the float sheet confirms.
    private var pendingCashier: Employee? = null

    /** Called from Screen. Resets the pad and, on a provisioned device, starts a refresh. */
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
        // An unprovisioned device gets no sync or update check, and syncing stays false.
        if (creds == null) return
        refreshOnAppear()
    }

    /**
     * Syncs employees, clears the syncing flag, then refreshes the update status.
     * Failures of either step are ignored.
     */
    private fun refreshOnAppear() {
        container.scope.launch {
            runCatching {
                withContext(Dispatchers.IO) { container.employeeSyncClient()?.syncAll() }
            }
            // This runs even when the sync throws, so the syncing indicator always clears.
            _state.update { it.copy(syncing = false) }
            runCatching { container.updateController.refreshSafely() }
        }
    }

    fun onDigit(digit: String) {
        // Input is ignored while a lookup or open runs, once verified, and past six digits. The
        // sixth digit starts verification on its own.
        if (_state.value.busy || _state.value.verified || pin.length >= 6) return
        pin += digit
        // Typing again hides any earlier wrong-PIN or blocked-elsewhere message.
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

    /**
     * The screen calls this after it has acted on verified, so each verification is handled only
     * once.
     */
    fun onVerifiedHandled() {
        _state.update { it.copy(verified = false) }
    }

    private fun verify() {
        // The PIN is copied before launching so the lookup uses exactly the six digits entered,
        // even though the pad is reset afterwards.
        val enteredPin = pin
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val matched = withContext(Dispatchers.IO) { container.employeeStore.findByPin(enteredPin) }
            if (matched == null) {
                pin = ""
                _state.update { it.copy(pinLength = 0, busy = false, pinError = true) }
                return@launch
            }

            val deviceId = container.requestContext.deviceId ?: EMPTY_UUID

            val localLatest = withContext(Dispatchers.IO) {
                container.tillStore.latestForCashier(matched.employeeId)
            }
            // A local till that is still open or new needs no remote lookup.
            val localIsFresh = localLatest?.status == SalesTillStatus.Open || localLatest?.status == SalesTillStatus.New
            // The remote lookup runs only when the latest local till is missing or no longer Open
            // or New.
            val remoteTill = if (localIsFresh) RemoteActiveTill.None else container.lookupActiveTill(matched.employeeId)
            // Block if another device owns this cashier's live till.
            if (CrossDeviceTillGuard.decide(localLatest, remoteTill, deviceId) is TillOpenDecision.BlockedElsewhere) {
                pin = ""
                _state.update { it.copy(pinLength = 0, busy = false, tillOpenElsewhere = true) }
                return@launch
            }

            // No float question needed → open straight away with a zero float.
            if (!TillFloatPolicy.mustAsk(localLatest)) {
                openTill(matched, BigDecimal.ZERO)
                return@launch
            }
            // Stage the cashier and suggest a float from the device and its last closed till.
            val caps = withContext(Dispatchers.IO) {
                // A failed device read gives null caps, and the float is still suggested from the
                // rest.
                runCatching { container.posDeviceStore.byId(deviceId) }.getOrNull()
            }
            val reference = withContext(Dispatchers.IO) {
                runCatching {
                    TillFloatPolicy.lastClosedOnDevice(container.tillStore.closedTills(), deviceId)
                }.getOrNull()
            }
            // The cashier is staged only after every lookup has finished. Until then,
            // onFloatConfirmed returns without doing anything.
            pendingCashier = matched
            _state.update {
                it.copy(
                    busy = false,
                    pendingFloat = true,
                    floatText = TillFloatPolicy.asAmountText(
                        TillFloatPolicy.suggested(caps, localLatest, reference),
                    ),
                    cashierName = matched.name,
                )
            }
        }
    }

    // ── Opening float ────────────────────────────────────────────────────────

    /** Keypad edit of the opening-float text. */
    fun onFloatKey(key: String) {
        // Each key is applied to the current text inside update, so presses build on one another
        // in order.
        _state.update { it.copy(floatText = TillFloatPolicy.applyKey(it.floatText, key)) }
    }

    fun onFloatDelete() {
        _state.update { it.copy(floatText = it.floatText.dropLast(1)) }
    }

    fun onFloatClear() {
        _state.update { it.copy(floatText = "") }
    }

    /** Confirm the opening float then open the staged cashier's till. */
    fun onFloatConfirmed() {
        val cashier = pendingCashier ?: return
        // This guard stops a repeated confirm from opening a second till while the first open is
        // still running.
        if (_state.value.busy) return
        // The text is parsed when it is confirmed, so the opened till gets whatever amount is
        // shown at that moment.
        val startingCash = TillFloatPolicy.parse(_state.value.floatText)
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            runCatching { openTill(cashier, startingCash) }
                .onFailure { _state.update { it.copy(busy = false) } }
        }
    }

    /** Cancel the float question → back to PIN entry. No till created. */
    fun onFloatCancelled() {
        pendingCashier = null
        pin = ""
        _state.update {
            it.copy(
                pendingFloat = false,
                busy = false,
                pinLength = 0,
                floatText = "",
            )
        }
    }

    /**
     * Resumes the cashier's open or new till, or opens a fresh one on the shared
     * device+day till sequence. `startingCash` is the opening cash float.
     */
    private suspend fun openTill(cashier: Employee, startingCash: BigDecimal) {
        val deviceId = container.requestContext.deviceId ?: EMPTY_UUID
        val storeId = container.requestContext.storeId ?: EMPTY_UUID
        val nowDate = java.time.LocalDate.now(container.tenantZone())
        // The latest till is read again here instead of reusing verify's result, because the float
        // sheet may have stayed open for some time in between.
        val resumeIfPresent = withContext(Dispatchers.IO) { container.tillStore.latestForCashier(cashier.employeeId) }
        val isResume = resumeIfPresent != null && (
            resumeIfPresent.status == SalesTillStatus.Open || resumeIfPresent.status == SalesTillStatus.New
        )
        // Resuming: reconcile the till number first; failures are ignored.
        if (isResume) {
            // isResume already implies a non-null till. Reconcile errors are swallowed so the
            // resume still goes ahead.
            runCatching { container.reconcileTillNumber(resumeIfPresent!!) }
        }
        // A sequence number is reserved only for a new till. A resumed till keeps its existing
        // number.
        val preReserved = if (isResume) null
            else container.nextTillSequence(nowDate, deviceId)
        val readOnly = isResume

        val filled = withContext(Dispatchers.IO) {
            if (readOnly) {
                container.tillWriter.openOrResume(
                    cashier = cashier, deviceId = deviceId, storeId = storeId, date = nowDate,
                    now = java.time.OffsetDateTime.now(),
                    startingCash = startingCash,
                )
            } else {
                // The shared helper passes the reserved sequence into createAt and reads the
                // till's number back through sequenceOf.
                container.openWithSharedTillSequence(
                    deviceId = deviceId, date = nowDate,
                    remoteSequence = preReserved,
                    create = { reserved ->
                        container.tillWriter.openOrResume(
                            cashier = cashier, deviceId = deviceId, storeId = storeId, date = nowDate,
                            now = java.time.OffsetDateTime.now(),
                            sequence = reserved, startingCash = startingCash,
                        )
                    },
                    number = { it.no },
                )
            }
        }
        // The current till is set before verified becomes true, so the screen reacts only once a
        // till is in place.
        container.currentTill = filled

        // Close the float sheet, then signal the screen that the cashier is verified.
        pendingCashier = null
        // The float sheet closes in its own update before the verified signal is sent.
        _state.update {
            it.copy(pendingFloat = false, floatText = "")
        }
        _state.update {
            it.copy(
                busy = false,
                verified = true,
                cashierName = cashier.name,
                tillOpenElsewhere = false,
            )
        }
    }

    /**
     * Hours 0–11 give morning, 12–16 afternoon, and 17–23 evening. For example, 16:59 shows Good
     * Afternoon and 17:00 shows Good Evening.
     */
    private fun greetingForNow(): String = when (LocalTime.now().hour) {
        in 0..11 -> "Good Morning"
        in 12..16 -> "Good Afternoon"
        else -> "Good Evening"
    }
}
