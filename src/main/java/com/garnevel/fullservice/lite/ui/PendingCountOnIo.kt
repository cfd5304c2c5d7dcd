/*
 * Reads the capped outbox pending count on the IO dispatcher.
 */
package com.garnevel.fullservice.lite.ui

import com.garnevel.fullservice.lite.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Off main-thread [cappedPendingCount]. */
internal suspend fun pendingCountOnIo(container: AppContainer): Int =
    withContext(Dispatchers.IO) {
        // Counts above Int.MAX_VALUE come back as Int.MAX_VALUE.
        cappedPendingCount(container)
    }
