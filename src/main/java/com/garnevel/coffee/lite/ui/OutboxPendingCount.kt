package com.garnevel.coffee.lite.ui

import com.garnevel.coffee.lite.di.AppContainer

/** Number of pending Outbox entries, clamped to the Int range. */
internal fun outboxPendingCount(container: AppContainer): Int =
    container.outbox.pendingCount().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
