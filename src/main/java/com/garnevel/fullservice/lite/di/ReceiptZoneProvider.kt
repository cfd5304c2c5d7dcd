/*
 * Supplies the receipt time zone by reading the tenant print zone's current value on each call.
 */
package com.garnevel.fullservice.lite.di

import com.garnevel.core.model.TenantPrintZone
import java.time.ZoneId

class ReceiptZoneProvider(
    private val receiver: TenantPrintZone,
) : () -> ZoneId {
    override fun invoke(): ZoneId = receiver.current()
}
