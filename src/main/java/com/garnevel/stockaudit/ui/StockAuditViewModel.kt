/*
 * Runs the stock-audit screen as one immutable state held in a MutableStateFlow, and each UI event
 * replaces that state with a copy. The flow goes from the PIN gate, through category selection and
 * a worklist of expected lines, into counting each line with a variance reason, then review, and
 * ends by posting one audit session or queuing it offline. Worklist loads, PIN checks, draft saves
 * and posts run on the container's stockOps scope, so their results reach the state
 * asynchronously. On the worklist and review screens the state is saved as a JSON draft after each
 * structural change, and init restores that draft behind the PIN screen.
 */
package com.garnevel.stockaudit.ui

import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.stockops.AuditLineSubmit
import com.garnevel.core.stockops.AuditPurpose
import com.garnevel.core.stockops.AuditSessionSubmit
import com.garnevel.core.stockops.Uuid7
import com.garnevel.core.stockops.VarianceReason
import com.garnevel.core.stockops.WorklistItem
import com.garnevel.stockaudit.R
import com.garnevel.stockaudit.di.AppContainer

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class StockAuditViewModel(internal val container: AppContainer) {
    /**
     * Credentials are read once, when the view model is built. The store name seeds the state, and
     * the store id is reused by every worklist load and post. A null result leaves the name and
     * location empty and the store id null.
     */
    private val creds = container.stockOps.provisioningStore.credentials()
    /**
     * The state starts on the PIN screen, with location preset to the store name so it is filled
     * before the cashier types anything.
     */
    internal val _state = MutableStateFlow(
        StockAuditUiState(
            storeName = creds?.storeName ?: "",
            location = creds?.storeName ?: "",
            destination = AuditDestination.Pin,
        )
    )
    val state: StateFlow<StockAuditUiState> = _state.asStateFlow()

    init {
        // Resume a saved draft if there is one, otherwise load a fresh worklist.
        container.stockOps.scope.launch {
            // decodeDraft returns null for a missing draft and for one that fails to parse, so
            // both cases fall through to loading a fresh worklist.
            val restored = container.loadAuditDraft()?.let { decodeDraft(it) }
            if (restored != null) {
                // The restored screen is parked in lockedFrom behind the PIN screen, so signing in
                // returns to the saved Worklist or Review. The value is assigned outright,
                // replacing whatever state existed when the coroutine ran.
                _state.value = restored.copy(lockedFrom = restored.destination, destination = AuditDestination.Pin)
            } else refreshWorklist()
        }
    }

    val updateController: UpdateController get() = container.updateController

    /** Returns the container's demo roster loader. */
    fun demoRoster(): (suspend () -> List<DemoRosterRow>)? =
        container.stockOps.demoRoster()

    /** Audits queued offline, awaiting post. */
    suspend fun pendingAuditCount(): Int = container.pendingAuditCount()

    /** Opens the calculator pad, remembering the current count so cancel can restore it. */
    fun openCountPad() {
        // The snapshot is taken when the pad opens. If countText is "12" and the cashier types it
        // up to "125", cancelling writes "12" back.
        _state.update {
            it.copy(
                padOpen = true,
                padRestore = it.countText,
            )
        }
    }

    /** Closes the calculator pad, restoring the count the cashier was editing. */
    fun cancelCountPad() {
        // The snapshot is emptied after use, so a later cancel cannot restore a stale value.
        _state.update { it.copy(countText = it.padRestore, padOpen = false, padRestore = "") }
    }

    /** Closes the calculator pad, keeping the entered count. */
    fun confirmCountPad() {
        // countText already holds the typed value, so confirming only drops the snapshot.
        _state.update { it.copy(padOpen = false, padRestore = "") }
    }

    // ---- Idle auto-lock -------------------------------------------------------

    /** Ask before exiting a live audit. */
    fun askExit() {
        _state.update { it.copy(confirmExit = true) }
    }
    fun dismissExit() {
        _state.update { it.copy(confirmExit = false) }
    }

    /** Starts the 30-second idle countdown, except on the PIN screen. */
    fun promptIdleLock() {
        _state.update {
            // The PIN screen is already locked, so the state is returned unchanged.
            if (it.destination == AuditDestination.Pin) it
            else it.copy(idlePrompt = true, idleSecondsLeft = IDLE_PROMPT_SECONDS)
        }
    }

    /** Counts the idle prompt down by one second and locks when it runs out. */
    fun tickIdlePrompt() {
        val s = _state.value
        // Because of this check, ticks that arrive after continueWorking or lockNow have no
        // effect.
        if (!s.idlePrompt) return
        val left = s.idleSecondsLeft - 1
        // With one second left, the next tick gives 0, so lockNow runs instead of showing a zero
        // countdown.
        if (left <= 0) {
            lockNow()
            return
        }
        _state.update { it.copy(idleSecondsLeft = left) }
    }

    /** Dismisses the idle warning. */
    fun continueWorking() {
        _state.update {
            it.copy(
                idlePrompt = false,
                idleSecondsLeft = 0,
            )
        }
    }

    /** Locks to the PIN screen, remembering where to return after sign-in.
     *  On the PIN screen only the idle prompt is dismissed. */
    fun lockNow() {
        // An existing lockedFrom takes priority over the current destination, so a screen already
        // recorded (for example, one restored from a draft) is the one that returns after sign-in.
        // Pin input, the pad, the typed count and any open sheet are cleared.
        _state.update {
            if (it.destination == AuditDestination.Pin) it.copy(idlePrompt = false, idleSecondsLeft = 0)
            else it.copy(
                pin = "",
                pinError = false,
                pinMessageId = null,
                pinTriesLeft = null,
                padOpen = false,
                padRestore = "",
                countText = "",
                lockedFrom = it.lockedFrom ?: it.destination,
                destination = AuditDestination.Pin,
                sheet = AuditSheet.None,
                idlePrompt = false,
                idleSecondsLeft = 0,
            )
        }
    }

    // ---- Staff gate ------------------------------------------------------------

    fun onPinDigit(digit: String) {
        val s = _state.value
        // Input is ignored while a check is in flight, while the limiter reports a lockout, and
        // once six digits are present.
        if (s.pinChecking || container.pinLimiter.lockedOut || s.pin.length >= 6) return
        val next = s.pin + digit
        _state.update { it.copy(pin = next, pinError = false, pinMessageId = null, pinTriesLeft = null) }
        // Reaching exactly six digits starts verification; there is no separate submit step.
        if (next.length == 6) verifyPin(next)
    }

    fun onPinDelete() {
        // Editing is blocked during a check so the PIN shown matches the one being verified.
        if (_state.value.pinChecking) return
        _state.update { it.copy(pin = it.pin.dropLast(1), pinError = false, pinMessageId = null, pinTriesLeft = null) }
    }

    fun onPinClear() {
        if (_state.value.pinChecking) return
        _state.update { it.copy(pin = "", pinError = false, pinMessageId = null, pinTriesLeft = null) }
    }

    /**
     * There are four outcomes: not provisioned, unreachable, accepted, or rejected, where rejected
     * is split into locked out or tries left. Only a plain rejection is recorded as a failure on
     * the limiter.
     */
    private fun verifyPin(pin: String) {
        val api = container.stockOps.apiClient()
        // Without an API client the check fails locally. No network call is made and nothing is
        // recorded on the limiter.
        if (api == null) {
            _state.update {
                it.copy(
                    pin = "",
                    pinError = true,
                    pinMessageId = R.string.audit_status_not_provisioned,
                )
            }
            return
        }
        // pinChecking is set before the launch so that onPinDigit, onPinDelete and onPinClear
        // ignore input until the result is in.
        _state.update { it.copy(pinChecking = true, pinError = false, pinMessageId = null) }
        container.stockOps.scope.launch {
            // Any exception becomes null and shows the unreachable message. It is not counted as a
            // failed attempt.
            val result = runCatching { api.verifyPin(pin) }.getOrNull()
            if (result == null) {
                _state.update {
                    it.copy(
                        pin = "",
                        pinChecking = false,
                        pinError = true,
                        pinMessageId = R.string.audit_pin_unreachable,
                        pinTriesLeft = null,
                    )
                }
                return@launch
            }
            val employee = result.employee
            // Success needs both the flag and an employee. A success flag with no employee falls
            // through to the branches below.
            if (result.success && employee != null) {
                container.pinLimiter.recordSuccess()
                // The cashier returns to the screen they were locked from, or to Start on a first
                // sign-in. lockedFrom is then cleared so the next lock records afresh.
                _state.update {
                    it.copy(
                        pin = "",
                        pinChecking = false,
                        pinError = false,
                        pinMessageId = null,
                        pinTriesLeft = null,
                        auditor = employee.name,
                        auditorEmployeeId = employee.employeeId,
                        destination = it.lockedFrom ?: AuditDestination.Start,
                        lockedFrom = null,
                    )
                }
            } else if (result.lockedOut || container.pinLimiter.lockedOut) {
                // A lockout reported by the server or by the local limiter shows the locked
                // message without recording another failure.
                _state.update {
                    it.copy(
                        pin = "",
                        pinChecking = false,
                        pinError = true,
                        pinMessageId = R.string.audit_pin_locked,
                        pinTriesLeft = null,
                    )
                }
            } else {
                // The limiter's lockout and tries-left values are read after recording this
                // failure, so if this attempt caused the lockout, the locked message replaces the
                // tries count.
                container.pinLimiter.recordFailure()
                val lockedNow = container.pinLimiter.lockedOut
                val triesLeft = container.pinLimiter.triesLeft
                _state.update {
                    it.copy(
                        pin = "",
                        pinChecking = false,
                        pinError = true,
                        pinMessageId = if (lockedNow) R.string.audit_pin_locked else R.string.audit_pin_tries_left,
                        pinTriesLeft = if (lockedNow) null else triesLeft,
                    )
                }
            }
        }
    }

    /** Returns to the PIN screen so another auditor can sign in; the audit in
     *  progress is kept. */
    fun switchAuditor() {
        // Items, counts and the current auditor stay as they are until a new sign-in replaces the
        // auditor. When already on the PIN screen, takeIf gives null, so the next sign-in lands on
        // Start unless lockedFrom was already set.
        _state.update {
            it.copy(
                pin = "",
                pinChecking = false,
                pinError = false,
                pinMessageId = null,
                pinTriesLeft = null,
                lockedFrom = it.lockedFrom ?: it.destination.takeIf { d -> d != AuditDestination.Pin },
                destination = AuditDestination.Pin,
            )
        }
    }

    fun onLocationChange(value: String) = _state.update { it.copy(location = value) }
    fun onNoteChange(value: String) = _state.update { it.copy(note = value) }
    fun selectPurpose(purpose: AuditPurpose) = _state.update { it.copy(purpose = purpose) }

    /**
     * "All categories" acts as an exclusive choice. From {All}, toggling "Dairy" gives {Dairy};
     * toggling "Dairy" again gives an empty set, which falls back to {All}. Picking "All
     * categories" resets the set to only that entry.
     */
    fun toggleCategory(category: String) {
        _state.update {
            if (category == "All categories") {
                it.copy(selectedCategories = setOf("All categories"))
            } else {
                val next = it.selectedCategories.minus("All categories").toMutableSet()
                // add returns false when the category is already present, so a second toggle
                // removes it.
                if (!next.add(category)) next.remove(category)
                it.copy(selectedCategories = next.ifEmpty { setOf("All categories") })
            }
        }
    }

    private suspend fun refreshWorklist() {
        val api = container.stockOps.apiClient()
        val storeId = creds?.storeId
        // An unprovisioned device shows an error and never sets busy.
        if (api == null) {
            _state.update {
                it.copy(status = AuditStatus.error(R.string.audit_status_not_provisioned))
            }
            return
        }
        _state.update {
            it.copy(status = AuditStatus.info(R.string.audit_status_loading), busy = true)
        }
        try {
            // The truncated flag from this response is stored so the screen can tell the list is
            // incomplete.
            val response = api.getWorklist(storeId, emptyList(), 200)
            val items = response.items.map { it.toUi() }
            // Derive categories from the items when the response carries none.
            val categories = response.categories.ifEmpty {
                // Blank and null categories are dropped, and distinct and sorted apply to either
                // source. For items with "Dairy", "", null, "Bakery" and "Dairy", the result is
                // ["Bakery", "Dairy"].
                items.mapNotNull { it.category?.ifBlank { null } }
            }.distinct().sorted()
            _state.update {
                it.copy(
                    busy = false,
                    items = items,
                    availableCategories = categories,
                    truncated = response.truncated,
                    status = if (items.isEmpty())
                        AuditStatus.error(R.string.audit_status_no_stock) else AuditStatus.None,
                )
            }
        } catch (e: Exception) {
            // On any exception the previous items and categories stay in place; only busy and the
            // status change.
            _state.update {
                it.copy(
                    busy = false,
                    status = AuditStatus.error(R.string.audit_status_worklist_unavailable),
                )
            }
        }
    }

    /**
     * Narrows the loaded worklist to the selected categories and stamps the start time. Lines with
     * a null category are kept only when "All categories" is selected.
     */
    fun startAudit() {
        val s = _state.value
        if (s.items.isEmpty()) {
            // Nothing is loaded yet, or the load returned no items.
            _state.update { it.copy(status = AuditStatus.error(R.string.audit_status_no_worklist)) }
            return
        }
        val selected = s.selectedCategories
        val expected = if ("All categories" in selected) s.items else s.items
            .filter { item -> item.category != null && item.category in selected }
        // The loaded worklist has items, but none match the selected categories.
        if (expected.isEmpty()) {
            _state.update { it.copy(status = AuditStatus.error(R.string.audit_status_no_items)) }
            return
        }
        // The picked categories become the set the count screen works through.
        val items = expected
        // Replacing items removes lines outside the selection until the worklist is reloaded.
        // startedAt is set here and later saved in the draft and sent with the post.
        _state.update {
            it.copy(
                items = items,
                startedAt = OffsetDateTime.now(),
                destination = AuditDestination.Worklist,
                status = AuditStatus.None,
            )
        }
        // Saving happens after moving to Worklist, because encodeDraft writes a draft only for
        // Worklist and Review.
        persistDraft()
    }

    fun openCount(key: String) {
        // An unknown key is ignored without a message.
        val item = _state.value.items.firstOrNull { it.key == key } ?: return
        _state.update {
            it.copy(
                sheet = AuditSheet.Count,
                countKey = key,
                countText = item.counted?.stripTrailingZeros()?.toPlainString().orEmpty(),
                countReason = item.reason,
                status = AuditStatus.None,
            )
        }
    }

    /**
     * Unsaved text and reason are discarded; the line itself is unchanged.
     */
    fun closeSheet() {
        _state.update {
            it.copy(
                sheet = AuditSheet.None,
                countKey = null,
                countText = "",
                countReason = null,
            )
        }
    }

    /**
     * Hardware scan: count the expected line whose barcode matches. Only meaningful
     * on the live worklist with no sheet up — otherwise it would overwrite an
     * in-progress count.
     */
    fun onHardwareScan(barcode: String) {
        // Trimming removes surrounding whitespace from the scanned code before it is compared with
        // stored barcodes.
        val code = barcode.trim()
        if (code.isEmpty()) return
        val s = _state.value
        if (s.sheet != AuditSheet.None || s.confirmDiscard ||
            s.destination != AuditDestination.Worklist) return
        // Lines without a barcode never match a scan.
        val match = s.items.firstOrNull { !it.barcode.isNullOrBlank() && it.barcode == code }
        if (match != null) openCount(match.key)
        else _state.update { it.copy(status = AuditStatus.error(R.string.audit_status_not_on_worklist, code)) }
    }

    fun startHardwareScanner() {
        _state.update { it.copy(scannerConnected = true) }
        // Each scan from the service goes through the same guards in onHardwareScan as scans
        // routed by the sink.
        container.scannerService.start { onHardwareScan(it) }
    }

    fun stopHardwareScanner() {
        container.scannerService.stop()
        // Clearing the sink after stopping the service means no scan is routed to onHardwareScan
        // afterwards.
        container.hardwareScanSink = null
        _state.update { it.copy(scannerConnected = false) }
    }

    /** Routes hardware scans to this view model while active. */
    fun setHardwareScanActive(active: Boolean) {
        // A null sink detaches this view model from hardware scans.
        container.hardwareScanSink = if (active) ({ barcode: String -> onHardwareScan(barcode) }) else null
    }

    /**
     * Only all-digit input is accepted. A lone "0" is replaced rather than extended, and text is
     * capped at five characters: "0" + "7" gives "7", while "12345" + "6" stays "12345".
     */
    fun countDigit(digit: String) {
        _state.update {
            val next = when {
                digit.all { c -> c in '0'..'9' } -> when {
                    it.countText.isEmpty() || it.countText == "0" -> digit
                    it.countText.length < 5 -> it.countText + digit
                    else -> it.countText
                }
                else -> it.countText
            }
            it.copy(countText = next)
        }
    }

    fun clearCount() = _state.update { it.copy(countText = "") }
    fun countBackspace() = _state.update { it.copy(countText = it.countText.dropLast(1)) }

    /**
     * Text that is not a whole number, such as "" or "2.5", counts as 0, and the result never goes
     * below 0: "3" with -5 gives "0", and "2.5" with +1 gives "1". The five-character cap in
     * countDigit does not apply here.
     */
    fun incrementCount(delta: Int) {
        _state.update { s ->
            val current = s.countText.toIntOrNull() ?: 0
            s.copy(countText = (current + delta).coerceAtLeast(0).toString())
        }
    }

    fun pickReason(reason: VarianceReason) {
        // Picking the reason that is already selected clears it.
        _state.update { it.copy(countReason = if (it.countReason == reason) null else reason) }
    }

    fun saveCount() {
        val s = _state.value
        // Returns without a message when countItem is null.
        val item = s.countItem ?: return
        val counted = s.countText.trim().toBigDecimalOrNull()
        // Blank, non-numeric and negative input are all rejected with the same message.
        if (counted == null || counted.signum() < 0) {
            _state.update { it.copy(status = AuditStatus.error(R.string.audit_status_enter_quantity)) }
            return
        }
        // signum is used instead of equals, so 12.0 counted against 12 computed counts as a match
        // despite the different scale. Counting 10 against 12 gives -2, which needs a reason.
        val variance = counted.subtract(item.computedStock)
        // A short/over count must carry a reason.
        if (variance.signum() != 0 && s.countReason == null) {
            _state.update { it.copy(status = AuditStatus.error(R.string.audit_status_choose_reason)) }
            return
        }
        // A matching count carries no reason; clear it.
        val reason = if (variance.signum() == 0) null else s.countReason
        // Only the line with the same key is replaced, and the status names the product just
        // counted.
        _state.update {
            it.copy(
                items = it.items.map { line ->
                    if (line.key == item.key) line.copy(counted = counted, reason = reason) else line
                },
                sheet = AuditSheet.None,
                countKey = null,
                countText = "",
                countReason = null,
                status = AuditStatus.info(R.string.audit_status_counted, item.productName),
            )
        }
        persistDraft()
    }

    fun endReview() {
        // Review is refused while countedCount is zero.
        if (_state.value.countedCount == 0) {
            _state.update { it.copy(status = AuditStatus.error(R.string.audit_status_count_before_review)) }
            return
        }
        _state.update {
            it.copy(
                destination = AuditDestination.Review,
                sheet = AuditSheet.None,
                status = AuditStatus.None,
            )
        }
        persistDraft()
    }

    /** Android back: close the open layer (discard prompt → sheet → count pad)
     *  one level before leaving the audit. Returns false when the back press
     *  should leave the screen. */
    fun onBackPressed(): Boolean {
        // StockAuditBack.resolve chooses the action, and this method only carries it out. Every
        // action except Exit returns true, so Blocked swallows the press.
        when (val action = StockAuditBack.resolve(_state.value)) {
            StockAuditBack.Exit -> return false
            StockAuditBack.Blocked -> Unit
            StockAuditBack.ClosePad -> cancelCountPad()
            StockAuditBack.CloseSheet -> closeSheet()
            StockAuditBack.ConfirmDiscard ->
                _state.update { it.copy(confirmDiscard = true) }
            StockAuditBack.ConfirmExit -> askExit()
            // Finish starts a new audit, which returns to the PIN screen and clears the signed-in
            // auditor.
            StockAuditBack.Finish -> newAudit()
            is StockAuditBack.To -> moveTo(action.destination)
        }
        return true
    }

    fun dismissDiscardPrompt() {
        _state.update { it.copy(confirmDiscard = false) }
    }

    /** Abandon the audit entirely: drop the draft storage and restart. */
    fun discardAudit() {
        // The store, auditor, employee id and scanner flag are kept; the rest is rebuilt. Unlike
        // newAudit, this lands on Start with the auditor still signed in.
        _state.value = StockAuditUiState(
            storeName = _state.value.storeName,
            location = _state.value.storeName,
            auditor = _state.value.auditor,
            auditorEmployeeId = _state.value.auditorEmployeeId,
            destination = AuditDestination.Start,
            scannerConnected = _state.value.scannerConnected,
        )
        // The worklist is reloaded because startAudit may have narrowed items to the chosen
        // categories.
        container.stockOps.scope.launch {
            container.clearAuditDraft()
            refreshWorklist()
        }
    }

    private fun moveTo(destination: AuditDestination) {
        // Any open sheet is closed, and the draft is saved for the new destination.
        _state.update { it.copy(destination = destination, sheet = AuditSheet.None) }
        persistDraft()
    }

    fun backToWorklist() {
        // The outcome depends on StockAuditBack.resolve, and the Boolean result is dropped.
        onBackPressed()
    }

    /** Posts the counted lines as one audit session. */
    fun post() {
        val s = _state.value
        val storeId = creds?.storeId
        val api = container.stockOps.apiClient()
        if (api == null) {
            _state.update { it.copy(status = AuditStatus.error(R.string.audit_status_not_provisioned)) }
            return
        }
        // Only counted lines are sent; uncounted lines of the worklist are left out.
        val counted = s.items.filter { it.isCounted }
        if (counted.isEmpty()) {
            _state.update { it.copy(status = AuditStatus.error(R.string.audit_status_count_before_post)) }
            return
        }
        // Session-level audit id, generated once per post.
        val sessionId = Uuid7.next()
        // Location falls back from the trimmed location to the store name, then to "Current
        // store". An empty categories list stands for "All categories", and a blank note is sent
        // as null.
        val request = AuditSessionSubmit(
            auditSessionId = sessionId,
            storeId = storeId,
            location = s.location.trim().ifEmpty { s.storeName.ifBlank { "Current store" } },
            purpose = s.purpose,
            categories = if ("All categories" in s.selectedCategories) emptyList()
            else s.selectedCategories.toList(),
            note = s.note.trim().ifEmpty { null },
            auditedBy = s.auditor,
            startedAt = s.startedAt,
            lines = counted.map {
                AuditLineSubmit(
                    barcode = it.barcode,
                    productId = it.productId,
                    countedUnit = it.counted ?: BigDecimal.ZERO,
                    computedStock = it.computedStock,
                    reason = it.reason,
                    note = null,
                )
            },
        )
        // busy and the posting status are set before the launch, so the UI reflects the post while
        // postAuditSession runs.
        _state.update { it.copy(busy = true, status = AuditStatus.info(R.string.audit_status_posting)) }
        container.stockOps.scope.launch {
            postAuditSession(api, request)
        }
    }

    /**
     * Enqueues the session for a later retry, clears the draft and shows the
     * Posted screen with a pending reference.
     */
    internal suspend fun queueOffline(request: AuditSessionSubmit, message: AuditStatus) {
        // The reference is built from the last eight characters of the queue id, upper-cased: an
        // id ending in "abcd1234" gives "PENDING-ABCD1234".
        val clientAuditId = container.enqueueAuditSession(request)
        // The draft is cleared once the session is queued, so the same audit is not resumed as a
        // draft.
        container.clearAuditDraft()
        _state.update {
            it.copy(
                busy = false,
                destination = AuditDestination.Posted,
                postedReference = "PENDING-${clientAuditId.takeLast(8).uppercase()}",
                status = message,
            )
        }
    }

    /** New audit: back to the PIN screen, clear the draft and reload the worklist. */
    fun newAudit() {
        // The auditor name and employee id are cleared, so the next person must sign in before
        // anything else.
        _state.value = StockAuditUiState(
            storeName = _state.value.storeName,
            location = _state.value.storeName,
            auditor = "",
            auditorEmployeeId = null,
            destination = AuditDestination.Pin,
            scannerConnected = _state.value.scannerConnected,
        )
        container.stockOps.scope.launch {
            container.clearAuditDraft()
            refreshWorklist()
        }
    }

    private fun persistDraft() {
        // The draft is encoded from the state at the time of the call, and only the save runs on
        // the scope.
        val json = encodeDraft(_state.value)
        container.stockOps.scope.launch { container.saveAuditDraft(json) }
    }

    private fun encodeDraft(s: StockAuditUiState): String {
        // Any other destination encodes as an empty string.
        if (s.destination != AuditDestination.Worklist && s.destination != AuditDestination.Review) {
            return ""
        }
        // BigDecimals are written as plain strings. Nullable values passed to put as null leave
        // the key out, and optNullableString reads a missing key back as null.
        val json = JSONObject()
            .put("location", s.location)
            .put("auditor", s.auditor)
            .put("auditorEmployeeId", s.auditorEmployeeId?.toString())
            .put("purpose", s.purpose.name)
            .put("note", s.note)
            .put("startedAt", s.startedAt.toString())
            .put("destination", s.destination.name)
            .put("selectedCategories", JSONArray(s.selectedCategories.toList()))
            .put("items", JSONArray().apply { s.items.forEach { put(it.toJson()) } })
        return json.toString()
    }

    /**
     * Any exception during parsing, including a malformed UUID, number or date, makes the whole
     * decode return null. The store name is always taken from the current state, not from the
     * draft.
     */
    private fun decodeDraft(json: String): StockAuditUiState? = runCatching {
        val draft = JSONObject(json)
        // The items array is required; without it the decode fails.
        val items = draft.getJSONArray("items").mapObjects { it.toItemUi() }
        // Categories are derived from the saved items.
        val categories = items.mapNotNull { it.category?.ifBlank { null } }.distinct().sorted()
        StockAuditUiState(
            storeName = _state.value.storeName,
            location = draft.optString("location"),
            auditor = draft.optString("auditor").ifBlank { _state.value.auditor },
            auditorEmployeeId = draft.optNullableString("auditorEmployeeId")?.let { UUID.fromString(it) },
            purpose = runCatching { AuditPurpose.valueOf(draft.optString("purpose")) }.getOrDefault(AuditPurpose.Periodic),
            // A missing or empty scope resumes with all categories.
            selectedCategories = draft.optJSONArray("selectedCategories")
                ?.let { array -> (0 until array.length()).map { array.getString(it) }.toSet() }
                ?.ifEmpty { setOf("All categories") }
                ?: setOf("All categories"),
            note = draft.optString("note"),
            startedAt = draft.optString("startedAt").takeIf { it.isNotBlank() }?.let(OffsetDateTime::parse) ?: OffsetDateTime.now(),
            items = items,
            availableCategories = categories,
            destination = runCatching { AuditDestination.valueOf(draft.optString("destination")) }.getOrDefault(AuditDestination.Worklist),
            status = AuditStatus.info(R.string.audit_status_resumed),
        )
    }.getOrNull()

    /**
     * Copies worklist fields one for one; count and reason are not set here.
     */
    private fun WorklistItem.toUi(): AuditItemUi = AuditItemUi(
        productId = productId,
        productCode = productCode,
        productName = productName,
        category = category,
        barcode = barcode,
        computedStock = computedStock,
        lastCountedUnit = lastCountedUnit,
        purchasedSinceLast = purchasedSinceLast,
        soldSinceLast = soldSinceLast,
        unitCost = unitCost,
        lastStockTakeDate = lastStockTakeDate,
        isDiscontinued = isDiscontinued,
    )

    /**
     * Field names must match those read by toItemUi, or values are lost on resume.
     */
    private fun AuditItemUi.toJson(): JSONObject = JSONObject()
        .put("productId", productId?.toString())
        .put("productCode", productCode)
        .put("productName", productName)
        .put("category", category)
        .put("barcode", barcode)
        .put("computedStock", computedStock.toPlainString())
        .put("lastCountedUnit", lastCountedUnit.toPlainString())
        .put("purchasedSinceLast", purchasedSinceLast.toPlainString())
        .put("soldSinceLast", soldSinceLast.toPlainString())
        .put("unitCost", unitCost.toPlainString())
        .put("lastStockTakeDate", lastStockTakeDate)
        .put("counted", counted?.toPlainString())
        .put("reason", reason?.name)
        .put("isDiscontinued", isDiscontinued)

    /**
     * Missing numbers read as "0" and a missing barcode as an empty string, which onHardwareScan
     * never matches. A malformed number throws and discards the whole draft.
     */
    private fun JSONObject.toItemUi(): AuditItemUi = AuditItemUi(
        productId = optNullableString("productId")?.let { UUID.fromString(it) },
        productCode = optString("productCode"),
        productName = optString("productName"),
        category = optNullableString("category"),
        barcode = optString("barcode"),
        computedStock = BigDecimal(optString("computedStock", "0")),
        lastCountedUnit = BigDecimal(optString("lastCountedUnit", "0")),
        purchasedSinceLast = BigDecimal(optString("purchasedSinceLast", "0")),
        soldSinceLast = BigDecimal(optString("soldSinceLast", "0")),
        unitCost = BigDecimal(optString("unitCost", "0")),
        lastStockTakeDate = optNullableString("lastStockTakeDate"),
        counted = optNullableString("counted")?.let(::BigDecimal),
        reason = optNullableString("reason")?.let { runCatching { VarianceReason.valueOf(it) }.getOrNull() },
        isDiscontinued = optBoolean("isDiscontinued", false),
    )

    /**
     * Returns null for a missing key, a JSON null, or a blank value.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

    /**
     * getJSONObject throws on an entry that is not an object, which fails the surrounding decode.
     */
    private fun <T> JSONArray.mapObjects(mapper: (JSONObject) -> T): List<T> =
        (0 until length()).map { mapper(getJSONObject(it)) }
}
