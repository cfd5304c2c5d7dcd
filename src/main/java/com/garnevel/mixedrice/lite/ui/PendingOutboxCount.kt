package com.garnevel.mixedrice.lite.ui

import com.garnevel.mixedrice.lite.di.AppContainer

/** Number of pending outbox entries, capped at [Int.MAX_VALUE]. */
suspend fun pendingOutboxCount(container: AppContainer): Int {
    // Clamps the Long instead of wrapping: 3_000_000_000 becomes 2_147_483_647.
    return container.outbox.pendingCount().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}
