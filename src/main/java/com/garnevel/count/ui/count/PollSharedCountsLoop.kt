/*
 * Polls shared counts once right away, then every five seconds until the calling coroutine is
 * cancelled.
 */
package com.garnevel.count.ui.count

import kotlinx.coroutines.delay

internal suspend fun pollSharedCountsLoop(model: CountViewModel) {
    model.pollSharedCounts()
    while (true) {
        delay(5_000L)
        model.pollSharedCounts()
    }
}
