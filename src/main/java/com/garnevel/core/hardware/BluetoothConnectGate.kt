package com.garnevel.core.hardware

import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs a blocking Bluetooth connect on its own daemon thread and awaits its
 * result suspendably, so the connect never blocks a coroutine dispatcher.
 */
internal object BluetoothConnectGate {

    /**
     * Runs [attempt] on a fresh daemon thread and returns once it finished
     * (normally or by throwing).
     *
     * Cancellation closes [attempt]; a failing close is ignored.
     */
    suspend fun connect(attempt: BlockingConnectAttempt): Unit =
        suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation {
                // Runs on the cancelling thread while the connect thread may still be blocked.
                runCatching { attempt.close() }
            }
            // A daemon thread, so a connect that hangs does not keep the process alive.
            thread(name = "garnevel-rfcomm-connect", isDaemon = true) {
                try {
                    attempt.connect()
                    // After cancellation the outcome is dropped, including any exception that
                    // close caused.
                    if (cont.isActive) cont.resume(Unit)
                } catch (e: Throwable) {
                    if (cont.isActive) cont.resumeWithException(e)
                }
            }
        }
}
