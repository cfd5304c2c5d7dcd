package com.garnevel.core.hardware

import java.io.IOException

/**
 * A blocking Bluetooth connect that [BluetoothConnectGate] runs on its own
 * thread; [close] is called when the waiting coroutine is cancelled.
 */
interface BlockingConnectAttempt {
    @Throws(IOException::class)
    fun connect()
    /**
     * Called from the cancelling thread while [connect] may still be blocked on its own thread.
     */
    @Throws(IOException::class)
    fun close()
}
