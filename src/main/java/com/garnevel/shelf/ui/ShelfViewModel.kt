/*
 * Keeps everything a shelf-visit screen shows in one StateFlow and moves staff through signing in,
 * choosing a store, claiming, picking, placing and counting a task, or reporting a location; stock
 * inspection is handed to InspectViewModel. Tasks are restored from the cache at construction,
 * replaced by refresh and merged by poll using a cached change cursor. Claim and give-back call
 * the server directly under a timeout, while pick, place, count and report writes are queued first
 * and judged afterwards from the queue row and the answer parked by onAnswered. Most changes to
 * the open TaskFlow pass through updateFlow, which also remembers the task row.
 */
package com.garnevel.shelf.ui

import com.garnevel.shelf.domain.Completion
import com.garnevel.shelf.domain.InboxTab
import com.garnevel.shelf.domain.MessageKey
import com.garnevel.shelf.domain.ScanCheck
import com.garnevel.shelf.domain.StaffMessage
import com.garnevel.shelf.domain.Step
import com.garnevel.shelf.domain.SwitchCheck
import com.garnevel.shelf.domain.TaskView
import com.garnevel.shelf.domain.canSwitchStore
import com.garnevel.shelf.domain.checkScan
import com.garnevel.shelf.domain.clockOf
import com.garnevel.shelf.domain.completionOf
import com.garnevel.shelf.domain.destinationCode
import com.garnevel.shelf.domain.leftoverAfterPlace
import com.garnevel.shelf.domain.mergeTasks
import com.garnevel.shelf.domain.messageFor
import com.garnevel.shelf.domain.needsCount
import com.garnevel.shelf.domain.needsPick
import com.garnevel.shelf.domain.normalizeScan
import com.garnevel.shelf.domain.pickNeedsReason
import com.garnevel.shelf.domain.pickTotal
import com.garnevel.shelf.domain.resumeStep
import com.garnevel.shelf.domain.sourceCode
import com.garnevel.shelf.domain.splitPacks
import com.garnevel.shelf.net.CommandAnswer
import com.garnevel.shelf.net.CommandResult
import com.garnevel.shelf.net.CommandStamp
import com.garnevel.shelf.net.Outcome
import com.garnevel.shelf.net.ScanKind
import com.garnevel.shelf.net.ScanResult
import com.garnevel.shelf.net.ShelfApi
import com.garnevel.shelf.net.ShelfAuthExpired
import com.garnevel.shelf.net.ShelfTask
import com.garnevel.shelf.net.commandBody
import com.garnevel.shelf.net.countBody
import com.garnevel.shelf.net.parseTasks
import com.garnevel.shelf.net.pickBody
import com.garnevel.shelf.net.placeBody
import com.garnevel.shelf.net.presenceBody
import com.garnevel.shelf.net.reportBody
import com.garnevel.shelf.net.tasksToJson
import com.garnevel.shelf.queue.ActionKind
import com.garnevel.shelf.queue.ActionQueue
import com.garnevel.shelf.queue.ActionStatus
import com.garnevel.shelf.queue.DrainReport
import com.garnevel.shelf.queue.KeyValueCache
import com.garnevel.shelf.queue.PendingAction
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Applies a keypad key: backspace, clear, or append a digit up to 4 digits (a lone "0" is replaced). */
fun keypad(current: String, key: String): String = when {
    // Backspace on an empty string stays empty, because dropLast on "" returns "".
    key == "del" -> current.dropLast(1)
    key == "clear" -> ""
    // With COUNT_MAX_DIGITS = 4, "123" plus "4" gives "1234", but "1234" plus "5" stays "1234".
    // "0" plus "7" gives "7", so leading zeros never pile up. Multi-character keys other than del
    // and clear, and non-digits, leave the text unchanged.
    key.length == 1 && key[0].isDigit() && current.length < ShelfViewModel.COUNT_MAX_DIGITS ->
        if (current == "0") key else current + key
    else -> current
}

/**
 * All shelf-visit state, behind a `StateFlow`, and the queue-backed path
 * every write takes to the server.
 */
class ShelfViewModel(
    private val scope: CoroutineScope,
    private val api: () -> ShelfApi?,
    internal val queue: ActionQueue,
    private val cache: KeyValueCache,
    internal val storeId: () -> UUID?,
    private val storeName: () -> String,
    private val deviceId: () -> UUID?,
    internal val scheduleDrain: () -> Unit = {},
    private val now: () -> OffsetDateTime = {
        OffsetDateTime.now(java.time.ZoneOffset.UTC)
    },
    internal val newKey: () -> String = { UUID.randomUUID().toString() },
    internal val sendTimeoutMillis: Long = 25_000,
) {
    // Internal so that the submitReportBody extension can read and update it. The store name is
    // read once here; every other field starts from the ShelfUiState defaults.
    internal val _state = MutableStateFlow(ShelfUiState(storeName = storeName()))
    val state: StateFlow<ShelfUiState> = _state.asStateFlow()

    // Read from the cache once, at construction. Null means refresh will fetch a starting cursor.
    // Every change is written back under KEY_CURSOR, and reset clears both the field and the cache
    // entry.
    private var cursor: String? = cache.get(KEY_CURSOR)

    /**
     * Answers the queue delivered through [ActionQueue.setOnAnswered], by
     * action key, until a submission picks them up.
     */
    private val answers = ConcurrentHashMap<String, CommandResult>()

    /**
     * The last known row of every task a flow was open on, so it can still
     * be shown after it has left the inbox.
     */
    private val lastClosed = HashMap<UUID, ShelfTask>()

    /** Stock inspection, driven from this screen's state. */
    val inspect = InspectViewModel(
        scope, api, queue, cache, storeId, deviceId,
        { _state.value.me },
        { _state.value.online },
        { force -> drain(force) },
        scheduleDrain,
        inspectAdopter(this),
        now,
        newKey,
        sendTimeoutMillis,
    )

    // loadCache runs synchronously before the collectors are launched, so the cached tasks are
    // already in state when the first queue emission arrives.
    init {
        loadCache()
        scope.launch {
            // Mirrors the queue's action list into state, so completion, nextTask and the Sync tab
            // read actions from the same snapshot as the tasks.
            queue.actions.collect { actions -> _state.update { it.copy(actions = actions) } }
        }
        scope.launch {
            // Only a true emission sets the flag. A later false emission does not clear it here.
            queue.authExpired.collect { expired ->
                if (expired) _state.update { it.copy(authExpired = true) }
            }
        }
        // The answer is parked by action key, and submit takes it out with remove. When the answer
        // carries a task row, the inbox is updated at once, whether or not any screen is waiting
        // for that action.
        queue.onAnswered = { action, result ->
            answers[action.key] = result
            result.task?.let(::applyTask)
        }
    }

    private fun me(): Me? = _state.value.me

    // -------------------------------------------------------------------------
    // Choosing the operating context for this tablet.
    // -------------------------------------------------------------------------

    fun onSignedIn(me: Me) {
        // Only the exact value "1" under this store's key counts as a remembered choice.
        val remembered = cache.get(rememberKey()) == "1"
        // Staff with actions still waiting for them land on the Sync tab, so they can review those
        // actions before starting new work.
        val needsReview = queue.waitingFor(me.employeeId).isNotEmpty()
        _state.update {
            it.copy(
                me = me,
                storeName = storeName(),
                storeChosen = remembered,
                tab = if (needsReview) MainTab.Sync else MainTab.Today,
                flow = null,
                report = null,
            )
        }
        // Presence is sent first, then a forced drain, then a refresh, so the fetched task list
        // already reflects whatever the drain delivered.
        scope.launch {
            sendPresence(me, signedOut = false)
            drain(force = true)
            refresh()
        }
    }

    fun chooseStore(remember: Boolean) {
        // Not remembering stores null in place of "1". The next onSignedIn therefore reads the
        // choice as not remembered, although this session still counts the store as chosen.
        cache.put(rememberKey(), if (remember) "1" else null)
        _state.update { it.copy(storeChosen = true) }
    }

    /** Puts the lock screen back; the chosen store stays. */
    fun onLocked() {
        // Unlike signOut, storeChosen and the task list are left alone, so the next staff member
        // to unlock continues in the same store.
        _state.update {
            it.copy(me = null, flow = null, report = null, switchCheck = null, confirmSignOut = null)
        }
    }

    /**
     * Refuses to sign out while this staff member still has actions waiting
     * and shows how many. Returns true when signing out may go ahead.
     */
    fun requestSignOut(): Boolean {
        // A positive count is kept in confirmSignOut so the dialog can show how many actions are
        // waiting. Zero lets the caller go on to signOut.
        val waiting = _state.value.waitingMine.size
        if (waiting > 0) {
            _state.update { it.copy(confirmSignOut = waiting) }
            return false
        }
        return true
    }

    fun dismissSignOut() {
        _state.update { it.copy(confirmSignOut = null) }
    }

    fun signOut() {
        // Captured before the update below, because me() reads the very state that the update
        // clears.
        val signing = me()
        _state.update {
            it.copy(me = null, storeChosen = false, flow = null, report = null, confirmSignOut = null)
        }
        if (signing != null) {
            // Runs in the background. sendPresence swallows any failure, so signing out never
            // waits on the network.
            scope.launch { sendPresence(signing, signedOut = true) }
        }
    }

    /**
     * Releases the operating store and forgets the remembered choice, or
     * shows why it cannot be released yet.
     */
    fun requestStoreSwitch() {
        val current = _state.value
        // canSwitchStore weighs the task views against this staff member's waiting actions. Any
        // result other than Allowed is stored in switchCheck so the screen can explain it.
        val blocked = canSwitchStore(current.views, current.waitingMine.size)
        if (blocked == SwitchCheck.Allowed) {
            // Store release also drops the remembered choice, so the next sign-in asks for a store
            // again.
            cache.put(rememberKey(), null)
            _state.update { it.copy(storeChosen = false, switchCheck = null) }
        } else {
            _state.update { it.copy(switchCheck = blocked) }
        }
    }

    fun dismissSwitch() {
        _state.update { it.copy(switchCheck = null) }
    }

    private suspend fun sendPresence(me: Me, signedOut: Boolean) {
        // Without a store id, nothing is sent. runCatching swallows every error, including auth
        // expiry, and a null api() makes the call a no-op.
        val store = storeId() ?: return
        runCatching {
            api()?.presence(presenceBody(store, me.employeeId, me.name, null, signedOut))
        }
    }

    // The key carries the store id, so the choice is remembered per store. A null id becomes the
    // literal text "null" in the key.
    private fun rememberKey() = "store.remember.${storeId()}"

    fun selectTab(tab: MainTab) {
        // Changing tabs always leaves the history view.
        _state.update { it.copy(tab = tab, showHistory = false) }
    }

    fun selectInbox(tab: InboxTab) {
        _state.update { it.copy(inboxTab = tab) }
    }

    fun showHistory(show: Boolean) {
        _state.update { it.copy(showHistory = show) }
    }

    fun dismissSnack() {
        _state.update { it.copy(snack = null) }
    }

    // -------------------------------------------------------------------------
    // Work arriving from the server.
    // -------------------------------------------------------------------------

    fun setOnline(online: Boolean) {
        // The old value is read before the update, so only an offline-to-online change drains and
        // refreshes. A repeated true does nothing more.
        val wasOnline = _state.value.online
        _state.update { it.copy(online = online) }
        if (online && !wasOnline) {
            scope.launch {
                val report = drain(force = true)
                // The snack appears only when the forced drain confirmed at least one action, and
                // it shows how many.
                if (report.confirmed > 0) {
                    _state.update { it.copy(snack = Snack.BackOnline(report.confirmed)) }
                }
                refresh()
            }
        }
    }

    /** Reads the store's tasks and caches them. */
    suspend fun refresh() {
        // With no client, the refreshing flag is never raised.
        val client = api() ?: return
        _state.update { it.copy(refreshing = true, now = now()) }
        try {
            // The full task list comes before the cursor. If tasks() throws, the cursor is left as
            // it was.
            val tasks = client.tasks(storeId())
            // The change cursor is fetched only when this device has none yet.
            if (cursor == null) {
                // A failure to fetch changes is ignored, and a blank cursor counts as none. Either
                // way the cursor stays null and the next refresh tries again. A null is still
                // written to the cache.
                cursor = runCatching { client.changes(storeId(), null) }
                    .getOrNull()
                    ?.cursor
                    ?.takeIf { it.isNotBlank() }
                cache.put(KEY_CURSOR, cursor)
            }
            // A full replacement, unlike poll's merge: tasks missing from the server answer
            // disappear locally.
            replaceTasks(tasks, now())
            _state.update { it.copy(online = true) }
        } catch (e: ShelfAuthExpired) {
            _state.update { it.copy(authExpired = true) }
        } catch (e: Exception) {
            // Cached work remains usable while offline.
            _state.update { it.copy(online = false) }
        } finally {
            // Runs on success, on failure and on cancellation, so the spinner cannot stick.
            _state.update { it.copy(refreshing = false, now = now()) }
        }
    }

    fun refreshAsync() {
        scope.launch { refresh() }
    }

    /**
     * Asks the server for changes made after this device's cursor and merges
     * them into the local tasks with [mergeTasks], then drains the queue.
     */
    suspend fun poll() {
        // The clock in state moves on even when polling returns early below.
        _state.update { it.copy(now = now()) }
        val client = api() ?: return
        // Nothing is polled while nobody is signed in.
        if (me() == null) return
        try {
            val changes = client.changes(storeId(), cursor)
            // A blank cursor from the server keeps the previous one, so the same changes are asked
            // for again rather than losing the place.
            if (changes.cursor.isNotBlank()) {
                cursor = changes.cursor
                cache.put(KEY_CURSOR, cursor)
            }
            // With no changes, only the sync time moves. The task list and its cached copy stay
            // untouched.
            if (changes.tasks.isEmpty()) {
                _state.update { it.copy(lastSyncedAt = now()) }
                cache.put(KEY_SYNCED_AT, now().toString())
            } else {
                // mergeTasks folds the changed rows into the current list, and the result is then
                // stored and cached like a full refresh.
                replaceTasks(
                    mergeTasks(_state.value.tasks, changes.tasks),
                    now(),
                )
            }
            // Coming back online this way goes through setOnline, which launches its own forced
            // drain and refresh.
            if (!_state.value.online) {
                setOnline(true)
            }
        } catch (e: ShelfAuthExpired) {
            _state.update { it.copy(authExpired = true) }
        } catch (e: Exception) {
            _state.update { it.copy(online = false) }
        }
        // Runs after a successful poll and after a failed one alike, unforced, so the queue
        // applies its own timing.
        drain(force = false)
    }

    /** Replaces this device's task set and stores it in the cache. */
    private fun replaceTasks(tasks: List<ShelfTask>, at: OffsetDateTime) {
        // State and cache get the same list and time, so loadCache can restore exactly this after
        // a restart.
        _state.update { it.copy(tasks = tasks, lastSyncedAt = at) }
        cache.put(KEY_TASKS, tasksToJson(tasks))
        cache.put(KEY_SYNCED_AT, at.toString())
    }

    /**
     * Applies a task returned by the server to the local inbox, dropping it
     * when it is no longer open.
     */
    private fun applyTask(task: ShelfTask) {
        _state.update {
            // Any row with the same id is removed first. An open task is then appended at the end
            // of the list, and a closed one simply drops out.
            val remaining = it.tasks.filterNot { current -> current.taskId == task.taskId }
            it.copy(tasks = if (task.isOpen) remaining + task else remaining)
        }
        // Read after the update so the cache receives the new list.
        cache.put(KEY_TASKS, tasksToJson(_state.value.tasks))
    }

    private fun loadCache() {
        // An unreadable cached list becomes empty instead of failing construction.
        val cached = cache.get(KEY_TASKS)?.let { runCatching { parseTasks(it) }.getOrNull() }
            ?: emptyList()
        // An unparsable sync time is treated as never synced.
        val synced = cache.get(KEY_SYNCED_AT)?.let {
            runCatching { OffsetDateTime.parse(it) }.getOrNull()
        }
        _state.update { it.copy(tasks = cached, lastSyncedAt = synced) }
    }

    // -------------------------------------------------------------------------
    // The queue.
    // -------------------------------------------------------------------------

    suspend fun drain(force: Boolean): DrainReport {
        // With no client, an empty DrainReport comes back without the queue being touched.
        val client = api() ?: return DrainReport()
        // Drains for the signed-in employee, or with a null id when nobody is signed in, passing
        // force through.
        return queue.drain(me()?.employeeId, drainSender(client), force)
    }

    fun retry(key: String) {
        // Marks the action for an early retry, then drains at once with force so the staff member
        // does not wait for the schedule.
        queue.retrySoon(key)
        scope.launch { drain(force = true) }
    }

    fun dismissAction(key: String) {
        queue.dismiss(key)
    }

    fun fixAction(key: String) {
        // The action is dismissed before the screen reopens, so the corrected attempt becomes a
        // fresh queued action.
        val action = queue.find(key) ?: return
        queue.dismiss(key)
        // Take the staff member straight back to what is being fixed.
        val reopened = action.taskId?.takeIf { _state.value.task(it) != null }
        if (reopened != null) {
            openTask(reopened)
            // A failed count comes back open on the count itself, cleared.
            if (action.kind == ActionKind.Count) {
                // Set after openTask, overriding whatever step resumeStep chose.
                _state.update { it.copy(flow = it.flow?.copy(step = Step.Count, countText = "")) }
            }
        } else if (action.kind == ActionKind.Inspect) {
            openInspect()
        } else if (action.kind == ActionKind.Count || action.kind == ActionKind.Report) {
            startReport()
            return
        }
        // Ends on the Today tab, unless a report was started.
        _state.update { it.copy(tab = MainTab.Today) }
    }

    // -------------------------------------------------------------------------
    // Opening a task.
    // -------------------------------------------------------------------------

    fun openTask(taskId: UUID) {
        // An id with no current view is ignored.
        val view = _state.value.view(taskId) ?: return
        // resumeStep picks where to continue from the view, so a half-done task reopens at its
        // next step.
        val step = resumeStep(view)
        _state.update { it.copy(flow = initialFlow(view, step)) }
    }

    private fun initialFlow(view: TaskView, step: Step): TaskFlow {
        // BigDecimal.toInt drops any fraction, so a suggested 12.5 is split as 12. How that
        // becomes packs and loose is up to splitPacks.
        val (packs, loose) = splitPacks(view.task.suggested.toInt(), view.task.packSize)
        return TaskFlow(
            taskId = view.task.taskId,
            step = step,
            packs = packs,
            loose = loose,
            packSize = view.task.packSize,
            placed = view.picked.toInt(),
        )
    }

    fun closeTask() {
        // Only the flow is dropped. lastClosed keeps the row for lastKnown and completion.
        _state.update { it.copy(flow = null) }
    }

    /** A finished task's picture, for the screen that appears once it is closed. */
    fun lastKnown(taskId: UUID): ShelfTask? = lastClosed[taskId]

    /** Moves a task already claimed by this staff member on to its first scan. */
    fun startClaimedTask() {
        val flow = _state.value.flow ?: return
        val task = _state.value.task(flow.taskId) ?: return
        // Verify where the stock is first when there is anything to take.
        val step = if (needsPick(task)) Step.ScanSource else Step.ScanDestination
        updateFlow { it.copy(step = step, feedback = null, error = null) }
    }

    /**
     * One back motion, taken from whichever fold of the visit is open.
     *
     * @return false when there is nothing here to go back to.
     */
    fun back(): Boolean {
        // Precedence inside a task: close the give-back dialog, step back from ScanSource to
        // Detail, or cancel the zero-count confirmation. Any other step closes the task outright.
        // With no task open, an open report is closed, then history is hidden.
        val state = _state.value
        state.flow?.let {
            when {
                it.confirmGiveBack -> updateFlow { f -> f.copy(confirmGiveBack = false) }
                it.step == Step.ScanSource ->
                    updateFlow { f -> f.copy(step = Step.Detail, feedback = null) }
                it.step == Step.Count && it.confirmZero ->
                    updateFlow { f -> f.copy(confirmZero = false) }
                else -> closeTask()
            }
            return true
        }
        state.report?.let {
            _state.update { s -> s.copy(report = null) }
            return true
        }
        if (state.showHistory) {
            showHistory(false)
            return true
        }
        return false
    }

    // -------------------------------------------------------------------------
    // Claiming.
    // -------------------------------------------------------------------------

    /** Claims the open task; once accepted, the flow moves on to the first scan. */
    fun claim() {
        val state = _state.value
        // Here the name store holds the open TaskFlow.
        val store = state.flow ?: return
        val staff = state.me ?: return
        val task = state.task(store.taskId) ?: return
        val transport = api()
        // A claim is never queued, because it needs an immediate server answer. It is refused
        // locally when offline or without a client.
        if (!state.online || transport == null) {
            updateFlow {
                it.copy(error = StaffMessage(MessageKey.ClaimNeedsConnection))
            }
            return
        }

        // A claim key left by an earlier failed send is reused, so a retry repeats the same claim
        // instead of making a second one.
        val key = store.claimKey ?: newKey()
        updateFlow { it.copy(claimKey = key, error = null, sending = true) }
        scope.launch {
            val body = commandBody(stamp(key, task.version, staff))
            // A send that outlasts sendTimeoutMillis yields null, which is turned below into a
            // Transient "timeout". Thrown errors are sorted into AuthExpired or Transient.
            val answer = withTimeoutOrNull(sendTimeoutMillis) {
                runCatching {
                    claimAnswer(transport, task, body)
                }.fold(
                    onSuccess = { result ->
                        result
                    },
                    onFailure = { error ->
                        if (error is ShelfAuthExpired) {
                            CommandAnswer.AuthExpired
                        } else {
                            CommandAnswer.Transient(error.message.orEmpty())
                        }
                    },
                )
            } ?: CommandAnswer.Transient("timeout")

            when (answer) {
                is CommandAnswer.Answered -> {
                    // The returned row is applied whether or not the claim was accepted, so a
                    // refusal still refreshes the inbox.
                    answer.result.task?.let(::applyTask)
                    if (answer.result.outcome.accepted) {
                        // The server's row is preferred for choosing the first step and filling
                        // the snack, since it may differ from the local one.
                        val claimed = answer.result.task ?: task
                        val first = if (needsPick(claimed)) Step.ScanSource else Step.ScanDestination
                        updateFlow {
                            it.copy(step = first, claimKey = null, error = null, sending = false)
                        }
                        _state.update {
                            it.copy(
                                snack = Snack.Claimed(
                                    claimed.suggested.toPlainString(),
                                    sourceCode(claimed),
                                    clockOf(claimed.leaseUntil?.toString()),
                                ),
                            )
                        }
                    } else {
                        // A refusal clears the claim key, so the next attempt is a new claim.
                        updateFlow {
                            it.copy(
                                claimKey = null,
                                sending = false,
                                error = messageFor(
                                    answer.result.outcome,
                                    answer.result.code,
                                    answer.result.args,
                                ),
                            )
                        }
                    }
                }
                // The claim key is kept here as well, for a retry after signing in again.
                CommandAnswer.AuthExpired -> {
                    _state.update { current -> current.copy(authExpired = true) }
                    updateFlow { it.copy(sending = false) }
                }
                is CommandAnswer.Transient -> {
                    // A transient failure marks the device offline, which later drives the forced
                    // drain in setOnline.
                    _state.update { current -> current.copy(online = false) }
                    // The claim key is kept, so a retry repeats the same claim.
                    updateFlow {
                        it.copy(
                            sending = false,
                            error = StaffMessage(MessageKey.ClaimNeedsConnection),
                        )
                    }
                }
            }
        }
    }

    /** Remembers that the staff member is considering giving the task back. */
    fun askGiveBack(ask: Boolean) {
        updateFlow { it.copy(confirmGiveBack = ask) }
    }

    /** Gives the open task back. */
    fun giveBack() {
        val state = _state.value
        val store = state.flow ?: return
        val staff = state.me ?: return
        val task = state.task(store.taskId) ?: return
        // Unlike claim, there is no online check. With no client, the tap is simply ignored.
        val transport = api() ?: return
        // The confirmation is cleared up front, so back no longer lands on it while the request
        // runs.
        updateFlow { it.copy(sending = true, confirmGiveBack = false) }
        scope.launch {
            val answer = withTimeoutOrNull(sendTimeoutMillis) {
                runCatching {
                    releaseAnswer(transport, task, this@ShelfViewModel, staff)
                }.getOrElse {
                    if (it is ShelfAuthExpired) {
                        CommandAnswer.AuthExpired
                    } else {
                        CommandAnswer.Transient(it.message.orEmpty())
                    }
                }
            } ?: CommandAnswer.Transient("timeout")

            // The returned row is applied first. Acceptance closes the flow, and a refusal keeps
            // it open with the server's message.
            if (answer is CommandAnswer.Answered) {
                answer.result.task?.let(::applyTask)
                if (answer.result.outcome.accepted) {
                    closeTask()
                } else {
                    updateFlow {
                        it.copy(
                            sending = false,
                            error = messageFor(
                                answer.result.outcome,
                                answer.result.code, answer.result.args,
                            ),
                        )
                    }
                }
            } else if (answer == CommandAnswer.AuthExpired) {
                _state.update { current -> current.copy(authExpired = true) }
                updateFlow { it.copy(sending = false) }
            } else {
                // Timeouts and other failures reuse the claim connection message.
                updateFlow {
                    it.copy(
                        sending = false,
                        error = StaffMessage(MessageKey.ClaimNeedsConnection),
                    )
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Scanning.
    // -------------------------------------------------------------------------

    /**
     * Every scan, wherever it was made. Which question it answers depends
     * only on what is open.
     */
    fun onScan(raw: String) {
        val code = normalizeScan(raw)
        // A scan that normalizes to empty is ignored.
        if (code.isEmpty()) return
        val state = _state.value
        // Inspection takes scans only while no task is open over it.
        if (state.inspecting && state.flow == null) {
            inspect.onScan(code)
            return
        }
        val flow = state.flow
        // Scans during other task steps, such as Pick or Count, fall through. With a task still
        // open they end up ignored, because a new report needs flow to be null.
        if (flow != null && (flow.step == Step.ScanSource || flow.step == Step.ScanDestination)) {
            scanForTask(flow, code)
            return
        }
        // The report mode scans without any task open around it.
        if (state.report != null && state.report!!.step == ReportStep.Scan) {
            scanForReport(code)
            return
        }
        // A scan with nothing open is the start of a report.
        if (flow == null && state.report == null && state.me != null && state.storeChosen) {
            // Switches to the Report tab before scanning, so the result lands on a fresh
            // ReportFlow.
            _state.update { it.copy(tab = MainTab.Report, report = ReportFlow()) }
            scanForReport(code)
        }
    }

    /** A barcode was seen but would not read. */
    fun onUnreadable() {
        // An open task takes the feedback ahead of a report.
        if (_state.value.flow != null) {
            updateFlow { it.copy(feedback = ScanFeedback.Unreadable("")) }
            return
        }
        _state.update {
            // With no report open, the state is returned unchanged.
            val report = it.report ?: return@update it
            it.copy(report = report.copy(feedback = ScanFeedback.Unreadable("")))
        }
    }

    private suspend fun resolve(code: String): ScanResult? {
        // Offline, without a client, or after the fixed 5-second timeout the result is null, which
        // callers read as no server answer.
        if (!_state.value.online) return null
        val transport = api() ?: return null
        return withTimeoutOrNull(5_000) {
            scanResolve(transport, this@ShelfViewModel, code)
        }
    }

    private fun scanForTask(flow: TaskFlow, code: String) {
        // The flow passed in is the one at scan time. All choices below are based on the step when
        // the scan happened, even if the state moves on while resolve runs.
        val task = _state.value.task(flow.taskId) ?: return
        scope.launch {
            val result = resolve(code)
            // The source already verified, if any, goes along with the check.
            val sourceSeen = (if (flow.step == Step.ScanDestination) flow.sourceScanned else null)
                ?: flow.lastScan?.takeIf { flow.feedback is ScanFeedback.Matched }
            val check = checkScan(task, flow.step, code, result, sourceSeen)

            if (check is ScanCheck.LocationMatch || check is ScanCheck.ProductMatch) {
                // Both kinds of match carry the resolved code that is recorded.
                val resolved = (check as? ScanCheck.LocationMatch)?.code
                    ?: (check as ScanCheck.ProductMatch).code
                // A verified source moves the flow on to Pick.
                if (flow.step == Step.ScanSource) {
                    updateFlow {
                        it.copy(
                            step = Step.Pick, sourceScanned = resolved,
                            lastScan = resolved, feedback = ScanFeedback.Matched(resolved),
                            error = null,
                        )
                    }
                } else {
                    // What the scan says is already at the destination.
                    val sourceBalance = result?.placements
                        ?.firstOrNull { it.locationCode.equals(destinationCode(task), ignoreCase = true) }
                    val view = _state.value.view(task.taskId)
                    // Tasks without picking skip Place and go straight to the count.
                    val next = if (needsPick(task)) Step.Place else Step.Count
                    updateFlow {
                        it.copy(
                            step = next, destinationScanned = resolved, lastScan = resolved,
                            feedback = ScanFeedback.Matched(resolved),
                            destination = sourceBalance,
                            placed = view?.picked?.toInt() ?: task.picked.toInt(),
                            error = null,
                        )
                    }
                }
            } else {
                // A failed check keeps the step and records the code with the problem for display.
                updateFlow {
                    it.copy(lastScan = code, feedback = ScanFeedback.Problem(check))
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Picking.
    // -------------------------------------------------------------------------

    fun setPacks(value: Int) = updateFlow {
        // Negative values become 0, and any earlier error is cleared.
        it.copy(packs = value.coerceAtLeast(0), error = null)
    }

    fun setLoose(value: Int) = updateFlow {
        it.copy(loose = value.coerceAtLeast(0), error = null)
    }

    fun setReason(code: String) = updateFlow { it.copy(reason = code, error = null) }

    fun submitPick() {
        val state = _state.value
        val store = state.flow ?: return
        val staff = state.me ?: return
        val task = state.task(store.taskId) ?: return

        // pickTotal combines packs and loose into units. pickNeedsReason compares that total with
        // the suggested quantity.
        val quantity = pickTotal(store.packs, store.loose, store.packSize)
        val partial = pickNeedsReason(quantity, task.suggested)
        // A partial pick is stopped before queueing until a reason is chosen. The message carries
        // the suggested quantity.
        if (partial && store.reason == null) {
            updateFlow {
                it.copy(error = StaffMessage(
                    MessageKey.PartialNeedsReason, listOf(task.suggested.toPlainString()),
                ))
            }
            return
        }

        val key = newKey()
        val stamp = stamp(key, task.version, staff)
        val body = pickBody(
            stamp, quantity.toBigDecimal(),
            store.reason.takeIf { partial },
            store.sourceScanned, null,
        )
        submit(
            action(
                key, ActionKind.Pick, "tasks/${task.taskId}/pick",
                body, task, staff, quantity.toBigDecimal(),
                store.reason.takeIf { partial },
            ),
        ) { outcome ->
            when (outcome) {
                is Submitted.Accepted, is Submitted.Queued -> {
                    // Queued counts as going ahead, so work continues offline. Taking nothing
                    // leaves nothing to place and closes the task.
                    if (quantity == 0) {
                        closeTask()
                    } else {
                        // The rest is put where it is going.
                        updateFlow {
                            it.copy(
                                step = Step.ScanDestination,
                                lastScan = null,
                                feedback = null,
                                placed = quantity,
                                sending = false,
                            )
                        }
                    }
                }
                is Submitted.Refused -> {
                    val refusal = outcome.result
                    updateFlow {
                        val message = messageFor(refusal.outcome, refusal.code, refusal.args)
                        // When taking it showed less than was thought, the
                        // offer is replaced with what is free.
                        if (refusal.outcome == Outcome.InsufficientSource) {
                            // The server's Free argument is split into packs and loose. A missing
                            // or non-numeric value becomes 0.
                            val (packs, loose) = splitPacks(refusal.args["Free"]?.toIntOrNull() ?: 0, it.packSize)
                            it.copy(packs = packs, loose = loose, error = message, sending = false)
                        } else {
                            it.copy(error = message, sending = false)
                        }
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Placing.
    // -------------------------------------------------------------------------

    fun setPlaced(value: Int) {
        // The upper bound is what was picked for this task. Without a flow or view there is no
        // cap.
        val capacity = _state.value.flow?.let { _state.value.view(it.taskId)?.picked?.toInt() }
            ?: Int.MAX_VALUE
        updateFlow { it.copy(placed = value.coerceIn(0, capacity), error = null) }
    }

    fun setLeftoverRoute(route: String) = updateFlow {
        it.copy(leftoverRoute = route, error = null)
    }

    fun submitPlace() {
        val state = _state.value
        val store = state.flow ?: return
        val staff = state.me ?: return
        val task = state.task(store.taskId) ?: return
        val picked = state.view(task.taskId)?.picked ?: task.picked
        // leftoverAfterPlace compares the picked and placed quantities; a positive result means
        // stock is still in hand.
        val leftover = leftoverAfterPlace(picked.toInt(), store.placed)

        // A positive leftover needs a route before anything is queued.
        if (leftover > 0 && store.leftoverRoute == null) {
            updateFlow { it.copy(error = StaffMessage(MessageKey.LeftoverNeedsRoute)) }
            return
        }

        // The destination that was scanned is sent, so that what was verified
        // is what is claimed.
        val scanned = store.destinationScanned ?: destinationCode(task)
        val key = newKey()
        // A route chosen earlier is dropped when nothing is left over.
        val route = store.leftoverRoute.takeIf { leftover > 0 }
        val body = placeBody(
            stamp(key, task.version, staff), store.placed.toBigDecimal(),
            scanned,
            route,
        )
        submit(
            action(
                key, ActionKind.Place, "tasks/${task.taskId}/place",
                body, task, staff, store.placed.toBigDecimal(),
                route,
            ),
        ) { outcome ->
            when (outcome) {
                is Submitted.Accepted, is Submitted.Queued -> {
                    updateFlow {
                        it.copy(
                            step = if (needsCount(task)) Step.Count else Step.Done,
                            countText = "",
                            sending = false,
                        )
                    }
                }
                is Submitted.Refused -> {
                    val refusal = outcome.result
                    updateFlow {
                        val message = messageFor(refusal.outcome, refusal.code, refusal.args)
                        when (refusal.outcome) {
                            // A refused destination is scanned again.
                            Outcome.WrongLocation, Outcome.Incompatible -> it.copy(
                                step = Step.ScanDestination,
                                destinationScanned = null,
                                feedback = null,
                                error = message,
                                sending = false,
                            )
                            // The placed quantity is lowered to the server's Fits argument. If
                            // that is missing or not a number, it stays as it was.
                            Outcome.OverCapacity -> it.copy(
                                placed = refusal.args["Fits"]?.toIntOrNull() ?: it.placed,
                                error = message,
                                sending = false,
                            )
                            else -> it.copy(error = message, sending = false)
                        }
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Counting.
    // -------------------------------------------------------------------------

    fun countKey(key: String) = updateFlow {
        // Any key press withdraws a pending zero confirmation, so a changed number has to be
        // confirmed again.
        it.copy(countText = keypad(it.countText, key), confirmZero = false, error = null)
    }

    fun submitCount() {
        val state = _state.value
        val store = state.flow ?: return
        val staff = state.me ?: return
        // Falls back to lastClosed, so the count can still be sent after the task has left the
        // inbox.
        val task = state.task(store.taskId) ?: lastClosed[store.taskId] ?: return
        // An empty keypad submits nothing.
        if (store.countText.isEmpty()) return
        val counted = store.countText.toBigDecimal()

        // An empty shelf is asked once before it is believed.
        if (counted.signum() == 0 && !store.confirmZero) {
            updateFlow { it.copy(confirmZero = true) }
            return
        }

        val key = newKey()
        val body = countBody(
            stamp(key, task.version, staff), task.taskId, task.locationCode,
            task.productId, counted,
        )
        submit(
            action(key, ActionKind.Count, "counts", body, task, staff, counted, null),
        ) { outcome ->
            val view = when (outcome) {
                is Submitted.Accepted -> CountView(
                    outcome.row.countCounted ?: counted,
                    outcome.row.countExpected,
                    outcome.result.outcome == Outcome.NeedsReview,
                    false,
                    outcome.row.receiptNo,
                )
                is Submitted.Queued -> CountView(counted, null, false, true, null)
                is Submitted.Refused -> null
            }
            if (view != null) {
                updateFlow {
                    it.copy(step = Step.CountResult, confirmZero = false, countView = view, sending = false)
                }
            } else {
                // The cast holds, because view is null only for Refused.
                val refusal = (outcome as Submitted.Refused).result
                updateFlow {
                    it.copy(
                        confirmZero = false,
                        sending = false,
                        error = messageFor(refusal.outcome, refusal.code, refusal.args),
                    )
                }
            }
        }
    }

    fun recount() = updateFlow {
        // Returns to an empty keypad and drops the previous result and any confirmation.
        it.copy(step = Step.Count, countText = "", confirmZero = false, countView = null, error = null)
    }

    fun finishCount() = updateFlow { it.copy(step = Step.Done) }

    /**
     * What a finished task did, taken from this device's own queue and the
     * last known task row.
     */
    fun completion(taskId: UUID): Completion? {
        val state = _state.value
        // Uses lastClosed when the task is no longer in the inbox, so completion works after
        // closing.
        val task = state.task(taskId) ?: lastClosed[taskId] ?: return null
        return completionOf(task, state.actions)
    }

    /**
     * The staff member's next assignment still worth work, or else the first
     * open available one nobody else holds.
     */
    fun nextTask(): TaskView? {
        val state = _state.value
        val closed = state.flow?.taskId
        // The task currently open is excluded, as are closed ones.
        val pending = state.inbox(InboxTab.Mine)
            .filter { it.task.taskId != closed && it.task.isOpen }
            // Most recently worked on first.
            .sortedByDescending { view ->
                state.actions.filter { it.taskId == view.task.taskId }.maxOfOrNull { it.createdAt } ?: 0L
            }
            .firstOrNull { resumeStep(it) != Step.Done }
        if (pending != null) return pending
        // Falls back to the first open Available task not held by another staff member. Returns
        // null when there is none.
        return state.inbox(InboxTab.Available).firstOrNull { !it.heldByOther && it.task.isOpen }
    }

    /** Opens the next assignment, or closes the task when there is none. */
    fun startNext() {
        // With nothing left, the current task is simply closed.
        val next = nextTask() ?: run {
            closeTask()
            return
        }
        openTask(next.task.taskId)
    }

    // -------------------------------------------------------------------------
    // Inspection.
    // -------------------------------------------------------------------------

    fun openInspect() {
        // Any open task or report is dropped when inspection starts.
        inspect.start()
        _state.update { it.copy(flow = null, report = null, inspecting = true) }
    }

    fun closeInspect() = _state.update { it.copy(inspecting = false) }

    /** Takes in tasks claimed from inspection, so they appear with the day's work. */
    internal fun adoptClaimed(claimed: List<ShelfTask>) {
        // Each claimed row is merged into the inbox, and the first one is opened.
        claimed.forEach(::applyTask)
        _state.update { it.copy(tab = MainTab.Today, inboxTab = InboxTab.Mine, inspecting = false) }
        claimed.firstOrNull()?.let { openTask(it.taskId) }
    }

    // -------------------------------------------------------------------------
    // Reporting.
    // -------------------------------------------------------------------------

    fun startReport() = _state.update {
        // Starting a report drops any open task flow.
        it.copy(tab = MainTab.Report, flow = null, report = ReportFlow())
    }

    fun closeReport() = _state.update { it.copy(report = null) }

    private fun scanForReport(code: String) {
        scope.launch {
            val result = resolve(code)
            // The balance is the placement at the resolved location, or the scanned code when none
            // was resolved, ignoring case. Otherwise it falls back to the first placement listed.
            val balance = result?.placements?.firstOrNull {
                it.locationCode.equals(result.locationCode ?: code, ignoreCase = true)
            } ?: result?.placements?.firstOrNull()
            // Only a location scan that lists placements counts as verified and moves to Choose. A
            // location with no placements ends in the NotKnown branch below.
            if (result != null && result.kind == ScanKind.Location && result.placements.isNotEmpty()) {
                _state.update { s ->
                    s.copy(
                        report = s.report?.copy(
                            step = ReportStep.Choose,
                            code = result.locationCode ?: code,
                            balance = balance, verified = true,
                            feedback = ScanFeedback.Matched(code),
                        ),
                    )
                }
            } else if (result != null && result.kind == ScanKind.Product) {
                _state.update { s ->
                    s.copy(
                        report = s.report?.copy(
                            feedback = ScanFeedback.Problem(
                                ScanCheck.NeedLocation(balance?.locationCode ?: ""),
                            ),
                        ),
                    )
                }
            } else if (result != null) {
                _state.update { s ->
                    s.copy(
                        report = s.report?.copy(
                            feedback = ScanFeedback.Problem(ScanCheck.NotKnown(code)),
                        ),
                    )
                }
            } else {
                // Without an answer from the server the code is still taken
                // as the location.
                _state.update { s ->
                    s.copy(
                        report = s.report?.copy(
                            step = ReportStep.Choose, code = code, balance = null, verified = false,
                            feedback = ScanFeedback.Matched(code),
                        ),
                    )
                }
            }
        }
    }

    fun chooseReport(kind: ReportKind) {
        when (kind) {
            // Empty and Refill are sent immediately with no count. Low and CountOnly ask for a
            // number first.
            ReportKind.Empty, ReportKind.Refill -> submitReport(kind, counted = null)
            ReportKind.Low, ReportKind.CountOnly ->
                _state.update { s ->
                    s.copy(report = s.report?.copy(step = ReportStep.Count, kind = kind, countText = ""))
                }
        }
    }

    fun reportCountKey(key: String) = _state.update { s ->
        val report = s.report ?: return@update s
        s.copy(
            report = report.copy(
                countText = keypad(report.countText, key),
                confirmZero = false,
            ),
        )
    }

    fun submitReportCount() {
        val report = _state.value.report ?: return
        if (report.countText.isEmpty()) return
        val counted = report.countText.toBigDecimal()
        // Same zero rule as the task count: a first 0 only raises confirmZero.
        if (counted.signum() == 0 && !report.confirmZero) {
            _state.update { s -> s.copy(report = s.report?.copy(confirmZero = true)) }
            return
        }
        // A report that reaches the count with no kind set is sent as CountOnly.
        submitReport(report.kind ?: ReportKind.CountOnly, counted)
    }

    /** A report goes out as an optional count plus a note of what was seen. */
    private fun submitReport(kind: ReportKind, counted: BigDecimal?) {
        val state = _state.value
        val staff = state.me ?: return
        val report = state.report ?: return
        val code = report.code ?: return
        val balance = report.balance
        // Without a verified balance, productId is null and productName is empty.
        val productId = balance?.productId
        val productName = report.balance?.productName ?: ""
        // Builds up to two actions. A Count comes first when a number was given, then a Report for
        // every kind except CountOnly. Both are stamped with version 0, since no task is involved.
        val actions = buildList {
            if (counted != null) {
                val key = newKey()
                add(
                    PendingAction(
                        key = key, kind = ActionKind.Count, route = "counts",
                        body = countBody(stamp(key, 0, staff), null, code, productId, counted),
                        storeId = storeId(), taskId = null,
                        employeeId = staff.employeeId, employeeName = staff.name,
                        productId = productId, productName = productName,
                        locationCode = code, quantity = counted,
                        detail = null,
                        createdAt = System.currentTimeMillis(),
                    ),
                )
            }
            val flag = when (kind) {
                ReportKind.Empty -> "Empty"
                ReportKind.Refill -> "Refill"
                ReportKind.Low -> "Low"
                ReportKind.CountOnly -> null
            }
            if (flag != null) {
                val key = newKey()
                add(
                    PendingAction(
                        key = key, kind = ActionKind.Report, route = "reports",
                        body = reportBody(stamp(key, 0, staff), code, productId, flag, null),
                        storeId = storeId(), taskId = null,
                        employeeId = staff.employeeId, employeeName = staff.name,
                        productId = productId, productName = productName,
                        locationCode = code,
                        quantity = if (kind == ReportKind.Empty) BigDecimal.ZERO else null,
                        detail = flag,
                        // Ordered right after the count it describes.
                        createdAt = System.currentTimeMillis() + size,
                    ),
                )
            }
        }
        // Marked as sending before the coroutine starts, so a second tap sees the flag.
        _state.update { s ->
            s.copy(report = s.report?.copy(kind = kind, sending = true))
        }
        scope.launch {
            // Queues the actions, sends them while online and records the result on the report.
            // Offline, the queued actions stay for the scheduled drain.
            submitReportBody(actions, kind, counted)
            _state.update { s -> s.copy(report = s.report?.copy(sending = false)) }
        }
    }

    // -------------------------------------------------------------------------

    /**
     * Queues an action, tries to send it at once while online and hands the
     * result to [then].
     */
    private fun submit(action: PendingAction, then: (Submitted) -> Unit) {
        // Clears any error and shows the spinner before the action is queued.
        updateFlow { it.copy(error = null, sending = true) }
        // Enqueued before any send, so the action survives a failed or timed-out attempt.
        // scheduleDrain covers the case where the inline send below never happens.
        queue.enqueue(action)
        scheduleDrain()
        scope.launch {
            if (_state.value.online) {
                // The inline send is tried only while online and is bounded by sendTimeoutMillis.
                // Offline, the outcome is read at once and will normally be Queued.
                withTimeoutOrNull(sendTimeoutMillis) { submitDrain() }
            }
            // The original action is used when the queue no longer has the row.
            val row = queue.find(action.key) ?: action
            // The parked answer is removed here whether or not it is used, so it is consumed only
            // once.
            val result = answers.remove(action.key)
            // Accepted needs both a Confirmed row and an answer. A Confirmed row without an answer
            // is reported as Queued.
            val submitted = if (row.status == ActionStatus.Confirmed && result != null) {
                Submitted.Accepted(row, result)
            } else if (row.status == ActionStatus.Rejected && result != null) {
                // A rejected action is dismissed, so the refusal is shown only in the open flow.
                queue.dismiss(row.key)
                Submitted.Refused(row, result)
            } else {
                if (row.status == ActionStatus.Waiting) {
                    // The offline snack shows only for a row still Waiting. Other statuses end as
                    // Queued silently.
                    _state.update { it.copy(snack = Snack.SavedOffline) }
                }
                Submitted.Queued(row)
            }
            then(submitted)
        }
    }

    // Each command is stamped with this device's id and the current time from now.
    internal fun stamp(key: String, version: Int, me: Me): CommandStamp =
        CommandStamp(key, version, me.employeeId, me.name, deviceId(), now())

    private fun action(
        key: String,
        kind: ActionKind,
        route: String,
        body: String,
        task: ShelfTask,
        me: Me,
        quantity: BigDecimal,
        detail: String?,
    ): PendingAction = PendingAction(
        key = key, kind = kind, route = route, body = body,
        storeId = storeId(), taskId = task.taskId,
        employeeId = me.employeeId, employeeName = me.name,
        productId = task.productId, productName = task.productName,
        locationCode = if (kind == ActionKind.Pick) sourceCode(task) else destinationCode(task),
        quantity = quantity,
        detail = detail,
        // Never earlier than anything already queued, so the queue keeps its order.
        createdAt = System.currentTimeMillis().coerceAtLeast(
            (queue.actions.value.maxOfOrNull { it.createdAt } ?: 0L) + 1,
        ),
    )

    /**
     * Writes a changed flow back, remembering the task it was open on.
     */
    private fun updateFlow(change: (TaskFlow) -> TaskFlow) {
        // Without an open flow nothing changes. Each change first copies the current task row into
        // lastClosed, so the last state before the task left the inbox is kept.
        _state.update {
            val current = it.flow ?: return@update it
            val task = it.task(current.taskId)
            if (task != null) lastClosed[task.taskId] = task
            it.copy(flow = change(current))
        }
    }

    fun reset() {
        // Clears the cursor, cached tasks and sync time, and resets the whole state. The queue and
        // the remembered store choice are not touched.
        cursor = null
        for (key in listOf(KEY_TASKS, KEY_CURSOR, KEY_SYNCED_AT)) {
            cache.put(key, null)
        }
        _state.value = ShelfUiState(storeName = storeName())
    }

    /** How a submission ended, as far as the screen waited for it. */
    private sealed interface Submitted {
        data class Accepted(val row: PendingAction, val result: CommandResult) : Submitted
        data class Refused(val row: PendingAction, val result: CommandResult) : Submitted

        /** Still in the queue. */
        data class Queued(val row: PendingAction) : Submitted
    }

    // Names of the cache entries this class reads and writes, and the keypad's digit limit.
    companion object {
        const val KEY_TASKS = "tasks"
        const val KEY_CURSOR = "cursor"
        const val KEY_SYNCED_AT = "syncedAt"
        const val COUNT_MAX_DIGITS = 4
    }
}
