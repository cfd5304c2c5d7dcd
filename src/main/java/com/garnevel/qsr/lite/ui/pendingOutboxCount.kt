/*
 * Returns the outbox's pending count, capped at Int.MAX_VALUE so toInt cannot wrap.
 */
package com.garnevel.qsr.lite.ui

import com.garnevel.qsr.lite.di.AppContainer

internal suspend fun pendingOutboxCount(container: AppContainer): Int =
    container.outbox.pendingCount().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
