/*
 * Decodes the terminal sync reply by array position, and JvmName exposes these functions to Java
 * as TerminalSyncResultKt.
 */
@file:JvmName("TerminalSyncResultKt")

package com.garnevel.core.wire

import org.msgpack.core.MessagePack
import java.io.IOException

@Throws(IOException::class)
fun decodeTerminalSyncResult(bytes: ByteArray): TerminalSyncResult {
    MessagePack.newDefaultUnpacker(bytes).use { u ->
        val len = u.unpackArrayHeader()
        // These defaults stand when the reply array is too short to reach a slot. For example, a
        // two-element reply yields success from slot 0, a null error, a count of 0 and no till
        // numbers.
        var success = false
        var error: String? = null

        var supersededStockTakeCount = 0
        var closedTillNos: List<String> = emptyList()

        for (i in 0 until len) {
            when (i) {
                0 -> success = u.unpackBoolean()
                2 -> error = if (u.tryUnpackNil()) null else u.unpackString()
                3 -> supersededStockTakeCount = u.unpackInt()
                5 -> closedTillNos = if (u.tryUnpackNil()) emptyList()
                                      else List(u.unpackArrayHeader()) {
                                          // Nil entries become blank strings, so the filter below
                                          // drops them along with any whitespace-only numbers.
                                          if (u.tryUnpackNil()) "" else u.unpackString()
                                      }.filter { it.isNotBlank() }
                else -> u.skipValue()
            }
        }

        return TerminalSyncResult(success, error, supersededStockTakeCount, closedTillNos)
    }
}
