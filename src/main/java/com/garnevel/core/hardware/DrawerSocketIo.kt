/*
 * Runs a blocking write on a daemon thread while the calling coroutine suspends, and resumes it
 * when the write returns or throws. Cancelling the coroutine invokes close, and a thread that
 * finishes after cancellation resumes nothing.
 */
package com.garnevel.core.hardware

import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun drawerSocketWrite(close: () -> Unit, write: () -> Unit) {
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { close() }
        thread(
            isDaemon = true,
            name = "garnevel-drawer-write",
        ) {
            try {
                if (continuation.isActive) write()
                if (continuation.isActive) continuation.resume(Unit)
            } catch (error: Throwable) {
                if (continuation.isActive) continuation.resumeWithException(error)
            }
        }
    }
}
