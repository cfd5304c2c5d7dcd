/*
 * Callable that gives the tenant print zone's current ZoneId at each call.
 */
package com.garnevel.coffee.lite.di

import com.garnevel.core.model.TenantPrintZone

import java.time.ZoneId

class ZoneIdProvider(private val zone: TenantPrintZone) {
    operator fun invoke(): ZoneId = zone.current()
}
