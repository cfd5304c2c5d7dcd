package com.garnevel.shelf.ui

import com.garnevel.shelf.domain.InspectEntry
import com.garnevel.shelf.domain.MessageKey
import com.garnevel.shelf.domain.ScanCheck
import com.garnevel.shelf.domain.StaffMessage
import com.garnevel.shelf.domain.allOkMayConfirm
import com.garnevel.shelf.domain.defaultReason
import com.garnevel.shelf.domain.freeOf
import com.garnevel.shelf.domain.inspectionLines
import com.garnevel.shelf.domain.knownIsCount
import com.garnevel.shelf.domain.knownQty
import com.garnevel.shelf.domain.messageFor
import com.garnevel.shelf.domain.needsReason
import com.garnevel.shelf.domain.reasonsFor
import com.garnevel.shelf.domain.shelfCodeOf
import com.garnevel.shelf.net.CommandAnswer
import com.garnevel.shelf.net.CommandStamp
import com.garnevel.shelf.net.Outcome
import com.garnevel.shelf.net.ShelfApi
import com.garnevel.shelf.net.ShelfBalance
import com.garnevel.shelf.net.ShelfTask
import com.garnevel.shelf.net.balancesToJson
import com.garnevel.shelf.net.basketClaimBody
import com.garnevel.shelf.net.inspectionBody
import com.garnevel.shelf.net.parseBalances
import com.garnevel.shelf.queue.ActionKind
import com.garnevel.shelf.queue.ActionQueue
import com.garnevel.shelf.queue.ActionStatus
import com.garnevel.shelf.queue.KeyValueCache
import com.garnevel.shelf.queue.PendingAction
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One staff session of the INSPECT mode: the balances, the count screen, the basket and the claim.
 */
class InspectViewModel(
    private val scope: CoroutineScope,
    private val api: () -> ShelfApi?,
    private val queue: ActionQueue,
    private val cache: KeyValueCache,
    /** The bound shop, read at each use. */
    private val storeId: () -> UUID?,
    private val deviceId: () -> UUID?,
    /** Who is staffing (name for the ledger, id for the claim) — null when nobody is on the shift. */
    private val me: () -> Me?,
    private val online: () -> Boolean,
    /** The sync worker's drain, awaited under a timeout after each save. */
    private val drain: suspend (haveNetwork: Boolean) -> Unit,
    /** Wakes the sync worker. */
    private val scheduleDrain: () -> Unit,
    /** Hands claimed tasks over to the TASK mode. */
    private val onClaimed: (List<ShelfTask>) -> Unit,
    private val now: () -> OffsetDateTime = { OffsetDateTime.now() },
    private val newKey: () -> String = { UUID.randomUUID().toString() },
    /** How long one send may hold the screen. */
    private val sendTimeoutMillis: Long = 25_000L,
) {

    private val _state = MutableStateFlow(InspectState())
    val state: StateFlow<InspectState> = _state.asStateFlow()

    /** The key of the last saved inspection — the notice follows THAT row. */
    @Volatile
    private var lastKey: String? = null

    init {
        // Keeps the notice in step with the queued row of the last save.
        scope.launch {
            queue.actions.collect { rows ->
                val key = lastKey ?: return@collect
                val row = rows.firstOrNull { it.key == key } ?: return@collect
                val notice = noticeFor(row) ?: return@collect
                // Only a changed notice is written, so a notice the user cleared returns only when
                // the row's status changes.
                if (_state.value.notice != notice) _state.update { it.copy(notice = notice) }
            }
        }
    }

    /** Paint the cached balances (so staff see the shop offline), then reload them. */
    fun start() {
        // An unreadable cache entry gives an empty list instead of failing start.
        val cached = cache.get(KEY_BALANCES)?.let { runCatching { parseBalances(it) }.getOrNull() } ?: emptyList()
        // The whole state is replaced. It is marked stale only when cached balances are actually
        // shown.
        _state.value = InspectState(balances = cached, loading = true, fromCache = cached.isNotEmpty())
        scope.launch { reload() }
    }

    /** Fetch the balances from the server; a failed or timed-out fetch keeps what is on screen. */
    suspend fun reload() {
        val client = api()
        val live = if (client != null && online()) {
            // A thrown error and a timeout both yield null and keep the current balances.
            withTimeoutOrNull(sendTimeoutMillis) { runCatching { client.balances(storeId()) }.getOrNull() }
        } else {
            null
        }
        if (live != null) {
            cache.put(KEY_BALANCES, balancesToJson(live))
            _state.update { it.copy(balances = live, loading = false, fromCache = false) }
        } else {
            _state.update { it.copy(loading = false, fromCache = it.balances.isNotEmpty()) }
        }
    }

    // -- navigation ------------------------------------------------------------------------

    /** Back steps inward first (a selected slot → the shelf → the fixture list) and returns false on the
     *  fixture list and the summary so the CALLER leaves inspection. */
    fun back(): Boolean {
        val state = _state.value
        return when (state.step) {
            InspectStep.Fixtures, InspectStep.Done -> false
            InspectStep.Shelf -> {
                // The first back only clears the selection. A second back queues the shelf's
                // counts through leaveShelf.
                if (state.selected != null) _state.update {
                    it.copy(
                        selected = null,
                        entryText = "",
                        reason = null,
                    )
                }
                else leaveShelf(InspectStep.Fixtures)
                true
            }
            InspectStep.Basket -> {
                // The basket returns to the fixture list without queuing anything.
                _state.update { it.copy(step = InspectStep.Fixtures) }
                true
            }
        }
    }

    /** Open the count screen of a shelf. */
    fun openShelf(code: String) {
        _state.update {
            it.copy(
                step = InspectStep.Shelf,
                shelfCode = code,
                selected = null,
                entryText = "",
                reason = null,
                scanFeedback = null,
            )
        }
    }

    /** A scan: a shelf code opens that shelf's count screen, a known location also pre-selects its row, anything
     *  else says so. */
    fun onScan(raw: String) {
        val snapshot = _state.value
        val scan = raw.trim().uppercase()
        val code = shelfCodeOf(scan)
        val shelf = snapshot.fixtures.asSequence().flatMap { it.shelves }.firstOrNull { it.code == code }
        if (shelf != null) {
            // Scanning another shelf while one is open closes the open one first.
            if (snapshot.step == InspectStep.Shelf && snapshot.shelfCode != code) leaveShelf(InspectStep.Shelf)
            openShelf(code)
            // A scan that differs from its shelf code named a slot, so that slot's row is selected
            // as well. A bare shelf code selects nothing.
            if (scan != code && snapshot.balances.any { it.locationCode.equals(scan, ignoreCase = true) }) {
                select(scan.uppercase())
            }
            // select clears scanFeedback, so Matched has to be set after it.
            _state.update { it.copy(scanFeedback = ScanFeedback.Matched(scan)) }
            return
        }
        // The problem reports the trimmed scan as typed, not uppercased.
        _state.update { it.copy(scanFeedback = ScanFeedback.Problem(ScanCheck.NotKnown(raw.trim()))) }
    }

    // -- the count screen ------------------------------------------------------------------

    /** Pre-select a slot — its row becomes the digit target. Re-selecting a saved slot edits it. */
    fun select(location: String) {
        val entry = _state.value.entries[location]
        _state.update {
            it.copy(
                selected = location,
                entryText = entry?.quantity?.toString() ?: "",
                reason = entry?.reason,
                scanFeedback = null,
            )
        }
    }

    /** A keypad press. */
    fun key(k: String) {
        // A keypad press changes the value, so a chosen reason and a "same as before" confirmation
        // no longer apply.
        _state.update { it.copy(entryText = keypad(it.entryText, k), reason = null, confirmedSame = false) }
    }

    /** Confirm the last known quantity. */
    fun sameAsBefore() = setEntry(same = true) { knownQty(it) }

    /** A full slot. */
    fun full() = setEntry { it.capacity }

    /** An empty slot. */
    fun empty() = setEntry { 0 }

    private fun setEntry(same: Boolean = false, value: (ShelfBalance) -> Int) {
        // With no selected slot, the quick buttons do nothing.
        val balance = _state.value.selectedBalance ?: return
        _state.update { it.copy(entryText = value(balance).toString(), reason = null, confirmedSame = same) }
    }

    /** Replace the proposed reason. */
    fun chooseReason(code: String) {
        _state.update { it.copy(reason = code) }
    }

    /** The reason this count will be saved with — null while no reason is needed. A chosen reason counts only
     *  while it is one of the reasons offered for the mismatch; otherwise the mismatch's default applies. */
    fun effectiveReason(): String? {
        val state = _state.value
        val balance = state.selectedBalance ?: return null
        val entry = state.entryValue ?: return null
        val known = knownQty(balance)
        if (!needsReason(known, entry)) return null
        val chosen = state.reason
        // A chosen reason is dropped silently once an edit makes it no longer offered.
        if (chosen != null && chosen in reasonsFor(known, entry)) return chosen
        return defaultReason(known, entry)
    }

    /** Keep the entry for the selected slot, then move on to the next slot without an entry. */
    fun saveEntry() {
        val state = _state.value
        val balance = state.selectedBalance ?: return
        val quantity = state.entryValue ?: return
        // When no reason is needed, a confirmed "same as before" at the unchanged known quantity
        // on a non-count balance still gets a reason code. Any other entry is saved without one.
        val reason = effectiveReason() ?: if (state.confirmedSame && !knownIsCount(balance) && quantity == knownQty(balance)) {
            // A confirmed "same as before" on a slot whose known quantity is not a count.
            "ConfirmedEstimate"
        } else {
            null
        }
        val nextEntries = state.entries + (balance.locationCode to InspectEntry(quantity, reason))
        // Slots already saved, including those queued with pendingMark, are skipped. When every
        // slot has an entry, nothing is selected.
        val nextLocation = state.shelf?.compartments
            ?.firstOrNull { it.locationCode !in nextEntries }?.locationCode

        _state.update {
            it.copy(
                entries = nextEntries,
                selected = nextLocation,
                reason = null,
                confirmedSame = false,
                entryText = "",
            )
        }
    }

    /** "All OK": confirm every untouched slot that may be confirmed at its last known quantity, then select the
     *  next slot without an entry. */
    fun allOk() {
        val state = _state.value
        val shelf = state.shelf ?: return
        // Slots that already have an entry keep it, and slots allOkMayConfirm rejects are left for
        // counting.
        val confirmed = shelf.compartments.filter {
            it.locationCode !in state.entries && allOkMayConfirm(it)
        }
        val added = confirmed.associate { balance ->
            balance.locationCode to InspectEntry(knownQty(balance), null, true)
        }
        // This is the first slot still without an entry, such as one that allOkMayConfirm refused.
        val nextLocation = shelf.compartments.firstOrNull {
            it.locationCode !in state.entries && it.locationCode !in added
        }?.locationCode

        _state.update {
            it.copy(
                entries = it.entries + added,
                selected = nextLocation,
                reason = null,
                confirmedSame = false,
                entryText = "",
            )
        }
    }

    // -- the basket ------------------------------------------------------------------------

    /** Open the basket — from the count screen this first leaves the shelf. */
    fun toBasket() {
        // From the count screen, the basket is reached through leaveShelf so the open shelf's
        // counts are queued first.
        if (_state.value.step == InspectStep.Shelf) leaveShelf(InspectStep.Basket) else _state.update {
            it.copy(
                step = InspectStep.Basket,
                claimError = null,
            )
        }
    }

    /** Leave a shelf: the counted slots become ONE `inspections` action in the queue, which is then drained. */
    private fun leaveShelf(next: InspectStep) {
        val state = _state.value
        val shelf = state.shelf
        val staff = me()
        val lines = if (shelf != null) inspectionLines(shelf, state.entries) else emptyList()
        // The screen leaves the shelf before the guard below, so a leave with no staff or no
        // counted lines still navigates and simply queues nothing.
        _state.update {
            it.copy(
                step = next,
                selected = null,
                entryText = "",
                reason = null,
                claimError = null,
            )
        }
        // Without a staff member, counts are not queued and their entries keep no pendingMark.
        if (shelf == null || staff == null || lines.isEmpty()) return

        // The same key names the queue row, the command's clientId and lastKey, so the notice
        // collector and the post-drain lookup find this exact row.
        val key = newKey()
        val handRestocks = lines.count { it.reasonCode == "HandRestock" }
        // createdAt is the later of the wall clock and one past the newest queued row, so this row
        // always sorts after every row already queued, even if the clock steps back. For example,
        // with a newest row at 1000 and a clock reading 990, this row gets 1001.
        val action = PendingAction(
            key,
            ActionKind.Inspect,
            "inspections",
            inspectionBody(
                CommandStamp(
                    idempotencyKey = key,
                    expectedVersion = 0,
                    employeeId = staff.employeeId,
                    employeeName = staff.name,
                    deviceId = deviceId(),
                    capturedAt = now(),
                ),
                lines,
            ),
            storeId(),
            null,
            staff.employeeId,
            staff.name,
            null,
            "",
            shelf.code, // the shelf rides in the queue's place column
            BigDecimal(lines.size), // slots counted
            handRestocks.toString(), // hand restocks among them
            System.currentTimeMillis().coerceAtLeast((queue.actions.value.maxOfOrNull { it.createdAt } ?: 0L) + 1L),
        )
        queue.enqueue(action)

        // Mark the counted slots and move the session counters.
        val countedLocations = lines.map { it.locationCode }.toSet()
        // The counters add up across every shelf in the session until inspectMore resets them.
        _state.update {
            it.copy(
                entries = it.entries.mapValues { (location, entry) ->
                    if (location in countedLocations) entry.copy(sent = true) else entry
                },
                countsSaved = it.countsSaved + lines.size,
                handRestocks = it.handRestocks + handRestocks,
            )
        }
        lastKey = key
        _state.update { it.copy(notice = InspectNotice.Queued(lines.size)) }

        scheduleDrain()
        scope.launch {
            // Offline, the drain is skipped, but the row's current status is still shown. The
            // timeout bounds how long the screen waits.
            if (online()) withTimeoutOrNull(sendTimeoutMillis) { drain(true) }
            // Show where the row stands after the drain.
            val settled = queue.find(key)
            // If the row is no longer in the queue, the notice is left as it is.
            noticeFor(settled ?: return@launch)?.let { notice ->
                _state.update { it.copy(notice = notice) }
            }
        }
    }

    /** The notice for a queued inspection row, by its status. */
    private fun noticeFor(row: PendingAction): InspectNotice? {
        // For inspection rows, quantity holds the number of slots counted. A missing quantity
        // shows as 0.
        val slots = row.quantity?.toInt() ?: 0
        return when (row.status) {
            ActionStatus.Waiting -> InspectNotice.Queued(slots)
            ActionStatus.Confirmed -> {
                // A missing or non-numeric Review argument counts as no review.
                val review = row.args["Review"]?.toIntOrNull() ?: 0
                if (review > 0) InspectNotice.SavedReview(slots, review) else InspectNotice.Saved(slots)
            }
            ActionStatus.Rejected -> InspectNotice.Refused(
                messageFor(row.outcome ?: Outcome.Unknown, row.code, row.args),
            )
            // A dismissed row gives no notice, so the current one stays.
            ActionStatus.Dismissed -> null
        }
    }

    /** A line's quantity edited in the basket — clamped to free capacity. */
    fun setQty(location: String, value: Int) {
        val balance = _state.value.balances.firstOrNull { it.locationCode == location } ?: return
        // Only known locations are accepted. The value is clamped to 0 through freeOf, so with 4
        // free, 7 becomes 4 and -2 becomes 0.
        _state.update { it.copy(overrides = it.overrides + (location to value.coerceIn(0, freeOf(balance)))) }
    }

    /** Dismiss the notice. */
    fun clearNotice() = _state.update { it.copy(notice = null) }

    // -- finish + claims --------------------------------------------------------------------

    /** Claim the basket's lines in one call and show the summary. Needs a session and a connection. */
    fun claim() {
        val state = _state.value
        // With nobody on shift or an empty basket, claim does nothing and shows no message.
        val who = me() ?: return
        val lines = state.basket.lines
        if (lines.isEmpty()) return
        val client = api()
        if (client == null || !online()) {
            _state.update {
                it.copy(
                    claimError = StaffMessage(MessageKey.ClaimNeedsConnection),
                )
            }
            return
        }

        _state.update { it.copy(claiming = true, claimError = null) }
        scope.launch {
            // Each claim attempt gets a fresh key.
            val key = newKey()
            val body = basketClaimBody(
                CommandStamp(
                    idempotencyKey = key,
                    expectedVersion = 0,
                    employeeId = who.employeeId,
                    employeeName = who.name,
                    deviceId = deviceId(),
                    capturedAt = now(),
                ),
                lines,
            )
            val answer = withTimeoutOrNull(sendTimeoutMillis) { client.send("basket/claim", body) }
                ?: CommandAnswer.Transient("timeout")

            if (answer is CommandAnswer.Answered) {
                // A batch answer lists every line in sent order, so result i answers basket line i; an answer
                // without a batch stands as the only result.
                val results = answer.result.batch.ifEmpty { listOf(answer.result) }
                val claimed = results.filter { it.outcome.accepted }
                    .mapNotNull { it.task }
                val refused = results.mapIndexedNotNull { i, result ->
                    if (result.outcome.accepted) {
                        null
                    } else {
                        (lines.getOrNull(i)?.locationCode ?: "") to messageFor(result.outcome, result.code, result.args)
                    }
                }

                // Lines refused because this employee already holds the task elsewhere, by location.
                val takenElsewhere = results.mapIndexedNotNull { i, result ->
                    val task = result.task
                    // ClaimedByOther where the holder is this same employee is listed here by
                    // location. The location comes from the answer's Location argument first, then
                    // the basket line, then the task. Such lines also stay in refused.
                    if (result.outcome == Outcome.ClaimedByOther && task != null && task.claimedById == who.employeeId) {
                        (result.args["Location"] ?: lines.getOrNull(i)?.locationCode ?: task.locationCode) to task
                    } else {
                        null
                    }
                }.toMap()
                // Capped lines were accepted, so they also appear among the claimed tasks.
                val capped = results.mapIndexedNotNull { i, result ->
                    if (result.outcome.accepted && result.code == "CappedToTarget") {
                        (lines.getOrNull(i)?.locationCode ?: "") to messageFor(result.outcome, result.code, result.args)
                    } else {
                        null
                    }
                }
                // Each accepted line counts the task's suggested units, or the basket line's
                // quantity when no task came back. For example, suggested 6 plus a taskless line
                // of 3 gives 9.
                val unitsToReplace = results.mapIndexedNotNull { i, result ->
                    if (result.outcome.accepted) result.task?.suggested?.toInt() ?: lines.getOrNull(i)?.quantity else null
                }.sum()

                // The summary takes the session counters as they stand when the answer arrives.
                _state.update {
                    it.copy(
                        step = InspectStep.Done,
                        claiming = false,
                        done = DoneSummary(
                            claimed,
                            refused,
                            takenElsewhere,
                            capped,
                            it.countsSaved,
                            it.handRestocks,
                            unitsToReplace,
                        ),
                    )
                }
            } else {
                // Every answer other than Answered, including the timeout, shows the same
                // connection message.
                _state.update {
                    it.copy(
                        claiming = false,
                        claimError = StaffMessage(MessageKey.ClaimNeedsConnection),
                    )
                }
            }
        }
    }

    /** "Go to one task" — straight onto a claimed shelf. */
    fun goToTask(task: ShelfTask) = onClaimed(listOf(task))

    /** "Start picking" — every claimed shelf. */
    fun startPicking() = onClaimed(_state.value.done?.claimed ?: emptyList())

    /** "Inspect more" — a fresh session over the same balances, then reloaded from the server. */
    fun inspectMore() {
        val state = _state.value
        // lastKey is kept, so the collector can still post the last save's notice in the new
        // session.
        _state.value = InspectState(balances = state.balances, countsSaved = 0, handRestocks = 0)
        scope.launch { reload() }
    }

    companion object {
        /** Cache entry of the last fetched balances. */
        const val KEY_BALANCES = "balances"
    }
}
