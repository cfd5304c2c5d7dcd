package com.garnevel.core.posui.counter

import com.garnevel.core.model.ServerKnownScan
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Detail lookup for a scan the local catalog couldn't resolve: asks the
 * server whether it knows the barcode and returns one human notice, or
 * null to stay silent (unknown, offline, or a slow/failed request).
 */
class UnknownScanGate(
    private val scope: CoroutineScope,
    /** Checked live on every call. */
    private val isOnline: () -> Boolean,
    /** Suspend probe; null when the server gave no answer. */
    private val lookup: suspend (String) -> ServerKnownScan?,
    /** Formats a known scan into the single-line notice. */
    private val describe: (ServerKnownScan) -> String,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
) {
    private var job: Job? = null

    /** Ask about [code]; [onAnswer] gets the notice, or null to stay silent.
     *  A newer call cancels any in-flight probe. */
    fun ask(
        code: String,
        onAnswer: (String?) -> Unit,
    ) {
        // Cancel first so an older probe cannot answer after an offline null.
        job?.cancel()
        if (!isOnline()) {
            onAnswer(null)
            return
        }
        job =
            scope.launch {
                val known =
                    try {
                        // A slow probe gives null after timeoutMs, e.g. 2500 ms by default.
                        withTimeoutOrNull(timeoutMs) { lookup(code) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        null
                    }
                // Runs on the scope's dispatcher, not on the caller's thread.
                onAnswer(known?.let(describe))
            }
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 2500L
    }
}
