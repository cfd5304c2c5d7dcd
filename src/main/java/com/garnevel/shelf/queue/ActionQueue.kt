package com.garnevel.shelf.queue

import com.garnevel.shelf.net.CommandAnswer
import com.garnevel.shelf.net.CommandResult
import com.garnevel.shelf.net.withExpectedVersion
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

const val HISTORY_KEEP_MILLIS = 604_800_000L   // a week

/** Delay before the next try, growing with the number of attempts so far. */
fun backoffMillis(attempts: Int): Long = when (attempts) {
    // Attempts 0 and 1 both wait 5 s; five or more, and any negative count, get the 5-minute cap.
    0, 1 -> 5_000L
    2 -> 20_000L
    3 -> 60_000L
    4 -> 120_000L
    else -> 300_000L
}

/**
 * The offline shelf: the phone's own memory of what its people did without a
 * network, kept across restarts until verdicts come back.
 *
 * * Sending preserves order (oldest first, one at a time) and stops cold on "no
 *   network" or an expired sign-in.
 * * Steps on one task are chained by server version, so a step that is refused
 *   or held back sets the rest of its task aside for the sweep.
 * * Confirmed/dismissed history is kept a week so the people can see what
 *   happened offline, then pruned so the phone does not fill up.
 */
class ActionQueue(
    private val store: ActionStore,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val mutex = Mutex()
    private val _actions =
        MutableStateFlow(store.load().sortedBy { it.createdAt }) // oldest first → FIFO
    val actions: StateFlow<List<PendingAction>> = _actions.asStateFlow()

    private val _authExpired = MutableStateFlow(false)

    /** True once the server reported the sign-in as expired; cleared by the next answered action. */
    val authExpired: StateFlow<Boolean> = _authExpired.asStateFlow()

    /**
     * Put a decided action on the shelf, instantly.
     * Idempotent on key — a second enqueue of the same key is one row.
     */
    fun enqueue(action: PendingAction) {
        // The row is stored before the UI list shows it.
        store.save(action)
        publish { list ->
            val withoutSame = list.filterNot { it.key == action.key }
            withoutSame + action
        }
    }

    fun find(key: String): PendingAction? = _actions.value.firstOrNull { it.key == key }

    /** The entries still waiting on the shelf, optionally for one person. */
    fun waitingFor(employeeId: UUID?): List<PendingAction> = _actions.value.filter {
        it.isWaiting && (employeeId == null || it.employeeId == employeeId)
    }

    /** Mark one entry as dismissed by hand. */
    fun dismiss(key: String) = update(key) { it.copy(status = ActionStatus.Dismissed) }

    /** Put an entry back in the next sweep's hands — worth one more try. */
    fun retrySoon(key: String) = update(key) { action ->
        if (action.isWaiting) action.copy(nextAttemptAt = 0) else action
    }

    /**
     * Clear everything on the shelf (sign out / wipe). Deletes the stored rows,
     * then clears the in-memory list the UI renders.
     */
    fun clearAll() {
        _actions.value.forEach { store.delete(it.key) }
        publish { emptyList() }
    }

    /** Drop the week-old history that has served its purpose. */
    fun pruneHistory() {
        val cutoff = now() - HISTORY_RETENTION_MILLIS
        val stale = _actions.value.filter {
            it.status == ActionStatus.Confirmed || it.status == ActionStatus.Dismissed
        }.filter { (it.answeredAt ?: it.createdAt) < cutoff }
        if (stale.isEmpty()) return
        stale.forEach { store.delete(it.key) }
        val removed = stale.map { it.key }.toSet()
        publish { list -> list.filterNot { it.key in removed } }
    }

    /**
     * Send due actions in order, one at a time. See the class doc for the rules
     * that keep the server's chain intact.
     */
    suspend fun drain(
        signedIn: UUID?,
        send: suspend (String, String) -> CommandAnswer,
        force: Boolean = false,
    ): DrainReport = mutex.withLock {
        // Without a signed-in person nothing is sent. The report only counts what is still
        // waiting.
        if (signedIn == null) return@withLock DrainReport(
            0, 0, waitingFor(null).size,
            false,
        )
        var accepted = 0
        var rejected = 0
        var expired = false
        val stoppedTasks = hashSetOf<UUID>()
        // Iterate over a sorted snapshot, because update() replaces entries in _actions while the
        // loop runs.
        for (queued in _actions.value.sortedBy { it.createdAt }) {
            // Look the entry up again so its current status is used, not the snapshot's.
            val action = find(queued.key) ?: continue // pruned mid-sweep — fine
            val task = action.taskId
            when (action.status) {
                ActionStatus.Confirmed, ActionStatus.Dismissed -> continue
                // A refused step leaves the task's chain broken, so every later step on that task
                // is set aside.
                ActionStatus.Rejected -> {
                    if (task != null) stoppedTasks += task
                    continue
                }
                ActionStatus.Waiting -> Unit
            }
            // Only the signed-in person's own steps are sent. The backoff time is skipped when
            // force is set.
            val due = (task == null || task !in stoppedTasks) &&
                action.employeeId == signedIn &&
                (force || action.nextAttemptAt <= now())
            if (!due) {
                // A step that is not sent holds back every later step on its task.
                if (task != null) stoppedTasks += task
                continue
            }

            // Replay the chain on the server's terms: the expected version is
            // the result of the confirmed step just before this one on the
            // shelf — which includes steps this very sweep confirmed.
            val version = chainedVersion(action)
            // With no confirmed earlier step, the body is sent unchanged.
            val body = version?.let { withExpectedVersion(action.body, it) } ?: action.body

            when (val answer = send(action.route, body)) {
                is CommandAnswer.Answered -> {
                    _authExpired.value = false
                    val result = answer.result
                    val ok = result.outcome.accepted
                    update(action.key) {
                        it.copy(
                            status = if (ok) ActionStatus.Confirmed else ActionStatus.Rejected,
                            attempts = it.attempts + 1,
                            outcome = result.outcome,
                            code = result.code,
                            args = result.args,
                            receiptNo = result.receipt?.receiptNo,
                            answeredAt = now(),
                            resultVersion = result.task?.version,
                            resultTaskState = result.task?.state?.name,
                            countCounted = result.count?.counted,
                            countExpected = result.count?.expected,
                        )
                    }
                    // Pass the entry as just updated, with its outcome and answeredAt filled in.
                    find(action.key)?.let { onAnswered?.invoke(it, result) }
                    if (ok) {
                        accepted++
                    } else {
                        rejected++
                        if (task != null) stoppedTasks += task
                    }
                }
                CommandAnswer.AuthExpired -> {
                    _authExpired.value = true
                    expired = true
                    // Stop the whole sweep. Every remaining entry stays Waiting for a sweep after
                    // sign-in.
                    break
                }
                is CommandAnswer.Transient -> {
                    // A network failure counts as an attempt and pushes this entry back by a
                    // backoff that depends on the attempt count.
                    update(action.key) {
                        val attempts = it.attempts + 1
                        it.copy(attempts = attempts, nextAttemptAt = now() + backoffMillis(attempts))
                    }
                    // Stop here rather than skip ahead, so nothing newer reaches the server before
                    // this entry.
                    break
                }
            }
        }
        DrainReport(accepted, rejected, waitingFor(null).size, expired)
    }

    /** Called by the drain after each answered action. */
    @Volatile
    var onAnswered: ((PendingAction, CommandResult) -> Unit)? = null

    /**
     * The version a step must name to chain onto: the result version of the most
     * recent confirmed answer for the same task that is NOT after this action
     * (includes this sweep's earlier steps); `null` when there is none.
     */
    private fun chainedVersion(action: PendingAction): Int? {
        val task = action.taskId ?: return null
        val confirmedByMe = _actions.value
            .filter {
                // Only steps created no later than this one count, and the step itself is excluded
                // by key, so an earlier confirmation of the same key is never used.
                it.taskId == task && it.createdAt <= action.createdAt && it.key != action.key
            }
            .filter { it.status == ActionStatus.Confirmed && it.resultVersion != null }
            .maxByOrNull { it.createdAt }
        return confirmedByMe?.resultVersion
    }

    private fun update(key: String, change: (PendingAction) -> PendingAction) {
        val current = find(key) ?: return
        val next = change(current)
        // An unchanged entry is neither saved nor republished, so observers see no extra emission.
        if (next == current) return
        store.save(next)
        publish { list -> list.map { if (it.key == key) next else it } }
    }

    private fun publish(change: (List<PendingAction>) -> List<PendingAction>) {
        synchronized(this) {
            // Every change is re-sorted by createdAt, so the list stays oldest-first whatever
            // order changes arrive in.
            _actions.value = change(_actions.value).sortedBy { it.createdAt }
        }
    }

    private companion object {
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week.
         */
        const val HISTORY_RETENTION_MILLIS: Long = 7L * 24 * 60 * 60 * 1000
    }
}
