/*
 * Lifecycle states of a counter session, plus parsing of wire text into a state.
 */
package com.garnevel.core.stockops

import java.io.IOException

enum class CounterSessionState {
    Waiting,
    Scanned,
    AwaitingAcceptance,
    Picking,
    Sent,
    Received,
    Expired,
    Cancelled;

    companion object {
        /**
         * Matches entry names ignoring case, so "picking" yields Picking; unmatched text throws
         * IOException instead of returning null.
         */
        @Throws(IOException::class)
        fun fromWire(value: String): CounterSessionState =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: throw IOException("Unknown counter session state: $value")
    }
}
