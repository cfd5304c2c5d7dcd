package com.garnevel.fullservice.lite.ui

import com.garnevel.fullservice.lite.di.AppContainer

/**
 * The outbox pending count as an `Int`; `coerceAtMost` caps values above
 * `Int.MAX_VALUE` before the `Long -> Int` narrowing.
 */
internal fun cappedPendingCount(container: AppContainer): Int =
    container.outbox.pendingCount().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
