package com.garnevel.mixedrice.lite.di

import com.garnevel.core.model.TenantPrintZone

import java.time.ZoneId

/** Current tenant zone, read per call. */
class CurrentZoneProvider(private val zone: TenantPrintZone) {
    /**
     * The zone is never captured at construction, so each call sees the current value.
     */
    operator fun invoke(): ZoneId = zone.current()
}
