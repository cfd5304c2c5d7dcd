/*
 * Adapts TenantPrintZone into a () -> ZoneId, reading current() anew on every call.
 */
package com.garnevel.coffee.lite.di

import com.garnevel.core.model.TenantPrintZone
import java.time.ZoneId

internal class ReceiptZoneSource(private val zone: TenantPrintZone) : () -> ZoneId {
    override fun invoke(): ZoneId = zone.current()
}
