/*
 * Builds ESC/POS drawer byte sequences and turns a one-byte status reply into a DrawerState; read
 * polls a stream for that reply and passes the byte to state.
 */
package com.garnevel.core.hardware

import java.io.InputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

object EscPosDrawer {
    val query: ByteArray = byteArrayOf(0x10, 0x04, 0x01)

    fun pulse(pin: Int, onMs: Int, offMs: Int): ByteArray {
        require(pin in 0..1) { "Drawer pin must be 0 (pin 2) or 1 (pin 5)." }
        // Timings are sent in 2 ms units, so 100 ms becomes byte 50 and 510 ms becomes 255, the
        // largest value.
        require(onMs in 2..510 && offMs in 2..510 && onMs % 2 == 0 && offMs % 2 == 0) {
            "Drawer timings must be even milliseconds in 2..510."
        }
        return byteArrayOf(0x1B, 0x70, pin.toByte(), (onMs / 2).toByte(), (offMs / 2).toByte())
    }

    fun state(response: Int, openWhenHigh: Boolean): DrawerState =
        if (response !in 0..255 || response and 0x93 != 0x12) {
            DrawerState.Unknown
        } else {
            if ((response and 0x04 != 0) == openWhenHigh) DrawerState.Open else DrawerState.Closed
        }

    /** Best-effort live status; [DrawerState.Unknown] if no reply arrives within a second. */
    suspend fun read(input: InputStream, openWhenHigh: Boolean): DrawerState =
        withTimeoutOrNull(1_000) {
            while (input.available() == 0) {
                currentCoroutineContext().ensureActive()
                delay(10)
            }
            state(input.read(), openWhenHigh)
        } ?: DrawerState.Unknown
}
