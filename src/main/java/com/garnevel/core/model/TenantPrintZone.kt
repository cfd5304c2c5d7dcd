package com.garnevel.core.model

import java.time.ZoneId

/**
 * Memoizes a resolved `ZoneId` behind an injected resolver. The resolver is only
 * called again after [refresh] clears the cached value.
 */
class TenantPrintZone(private val resolve: () -> ZoneId) {
    @Volatile private var cached: ZoneId? = null

    fun current(): ZoneId {
        // Reads the volatile field once. Concurrent first calls may each run resolve, and the last
        // write wins.
        var zone = cached
        if (zone == null) {
            zone = resolve()
            cached = zone
        }
        return zone
    }

    fun refresh() { cached = null }
}
