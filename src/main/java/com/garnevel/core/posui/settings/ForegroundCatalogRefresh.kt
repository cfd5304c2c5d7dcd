package com.garnevel.core.posui.settings

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Starts a catalog refresh when the app comes to the foreground, but only
 * when no refresh is already running, the rate limit allows it, the device
 * is online and the app is idle.
 *
 * State is kept in memory only, so it starts fresh on every launch.
 */
class ForegroundCatalogRefresh(
    private val scope: CoroutineScope,
    private val isOnline: () -> Boolean,
    private val isIdle: () -> Boolean,
    private val refresh: suspend () -> Int?,
    private val minIntervalMs: Long = DEFAULT_MIN_INTERVAL_MS,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private var lastAttemptAt: Long? = null
    private var job: Job? = null

    fun onForeground() {
        // Single-flight: repeated foreground events must not start
        // overlapping refreshes.
        if (job?.isActive == true) return
        // Read once so the rate check, the stored time and the later "still the same attempt" test
        // agree.
        val timestamp = now()
        if (!isDue(lastAttemptAt, timestamp, minIntervalMs)) return
        if (!isOnline()) return
        if (!isIdle()) return

        // Stored before launching, so an exception still counts against the rate limit; only a
        // null result frees the slot.
        lastAttemptAt = timestamp
        job = scope.launch {
            try {
                val count = refresh()
                if (count == null) {
                    // The refresh reported failure rather than throwing.
                    // Drop this attempt's timestamp so the next foreground
                    // event can retry instead of being rate-limited out for
                    // the full interval. Only reset if a newer attempt
                    // hasn't started in the meantime.
                    if (lastAttemptAt == timestamp) {
                        lastAttemptAt = null
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being swallowed as a
                // failure.
                throw e
            } catch (e: Exception) {
                // Best-effort: failures are ignored.
            }
        }
    }

    companion object {
        /**
         * 15 minutes; an attempt at 1,000,000 ms is next due at 1,900,000 ms.
         */
        const val DEFAULT_MIN_INTERVAL_MS = 900_000L

        // A clock that went backwards (now < lastAttemptAt) also counts as due.
        fun isDue(lastAttemptAt: Long?, now: Long, minIntervalMs: Long): Boolean =
            lastAttemptAt == null || now < lastAttemptAt || now - lastAttemptAt >= minIntervalMs
    }
}
