/*
 * Function object that returns the tenant print zone's current ZoneId, reading it again on every
 * call.
 */
package com.garnevel.fullservice.lite.di

import com.garnevel.core.model.TenantPrintZone
import java.time.ZoneId

internal class TenantZoneCurrentRef(private val receiver: TenantPrintZone) : () -> ZoneId {
    override fun invoke(): ZoneId {
        return receiver.current()
    }
}
