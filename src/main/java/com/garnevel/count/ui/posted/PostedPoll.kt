package com.garnevel.count.ui.posted

import kotlinx.coroutines.delay

/**
 * Poll [model] immediately and then every 5 seconds until the coroutine is
 * cancelled.
 */
suspend fun pollPosted(model: PostedViewModel) {
    while (true) {
        model.poll()
        // Cancellation takes effect in this cancellable delay, which ends the loop.
        delay(5000L)
    }
}
