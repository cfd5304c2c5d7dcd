package com.garnevel.core.litehost

import kotlinx.coroutines.delay

/**
 * Polls an injected counter for the Lite queue-strip badge. The first read is
 * always published; after that, publish is called only when the value changes.
 */
object LitePendingCount {

    /** Default interval between reads. */
    const val INTERVAL_MS = 2_000L

    suspend fun watch(
        read: suspend () -> Long,
        publish: (Long) -> Unit,
        intervalMs: Long = INTERVAL_MS,
    ) {
        // Null means nothing has been published yet, so the first read always goes out, even when
        // it is zero.
        var last: Long? = null
        while (true) {
            val value = read()
            if (last == null || value != last) {
                publish(value)
                last = value
            }
            delay(intervalMs)
        }
    }
}
