/*
 * Supplies the receipt time zone by asking TenantPrintZone for its current zone on each call.
 */
package com.garnevel.retail.lite.di

import com.garnevel.core.model.TenantPrintZone

import java.time.ZoneId

internal class AppContainerReceiptZoneFunction(private val receiver: TenantPrintZone) : Function0<ZoneId> {
    override operator fun invoke(): ZoneId = receiver.current()
}
