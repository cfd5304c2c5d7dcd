/*
 * Wraps a TenantPrintZone as a function that returns its current ZoneId each time it is called.
 */
package com.garnevel.mixedrice.lite.di

import com.garnevel.core.model.TenantPrintZone

import java.time.ZoneId

internal class TenantZoneProvider(private val receiver: TenantPrintZone): () -> ZoneId {
    override fun invoke(): ZoneId {
        return receiver.current()
    }
}
