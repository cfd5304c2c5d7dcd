package com.garnevel.core.hardware

/** A connection that can probe whether its printer is reachable. */
interface ReachablePrinterConnection {
    /**
     * Kept apart from PrinterConnection so only connections able to probe implement it.
     */
    suspend fun probeReachable(): Boolean
}
