package com.garnevel.core.posui.settings

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Pushes the queued sales and pulls the catalog, then re-counts the unsynced records. It's the
 * whole of "Sync now", the screen sequences nothing of its own.
 *
 * It pushes first, and a failed push does not stop the pull: each step's failure is kept apart so
 * one half never blanks the other.
 */
class LiteSettingsSync(
    private val scope: CoroutineScope,
    private val sendQueued: suspend () -> Unit,
    private val pullCatalog: suspend () -> Int?,
    private val countPending: () -> Long,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Runs in `scope` (the app's) and not the screen's scope, so navigating away mid-sync does not cancel
     * the pull halfway through.
     */
    suspend fun run(): LiteSyncResult = scope.async {
        // The push's outcome is dropped on purpose: a failed push becomes null here and the pull
        // below still runs.
        attempt { withContext(io) { sendQueued() } }
        // The pending count is taken after the pull finishes, so it reflects both halves of the
        // sync.
        LiteSyncResult(
            imported = attempt { pullCatalog() },
            pendingAfter = pendingRecords(),
        )
    }.await()

    /**
     * The unsynced depth. Null reads as "unknown", and that is left alone: it is not a reason to
     * clear a count that could not be re-measured.
     */
    suspend fun pendingRecords(): Long? = withContext(io) { attempt { countPending() } }

    /** Runs [block], turning a failure into null; cancellation still propagates. */
    private inline fun <T> attempt(block: () -> T): T? =
        try {
            block()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown rather than turned into null, so cancelling scope still
            // stops the sync instead of being reported as a failed step.
            throw cancelled
        } catch (_: Exception) {
            null
        }
}
