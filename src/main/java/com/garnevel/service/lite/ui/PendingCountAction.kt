package com.garnevel.service.lite.ui

import com.garnevel.service.lite.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the outbox pending count on the IO dispatcher, clamped to the Int range. */
internal class PendingCountAction(private val container: AppContainer) {
    suspend operator fun invoke(): Int = withContext(Dispatchers.IO) {
        // Counts above Int.MAX_VALUE stay at 2147483647 instead of wrapping; e.g. 3000000000
        // becomes 2147483647.
        container.outbox.pendingCount().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }
}
