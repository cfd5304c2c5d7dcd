package com.garnevel.service.lite.di

// Supplies the tenant's current print time zone.
internal class ReceiptZoneProvider(private val zone: com.garnevel.core.model.TenantPrintZone) :
    () -> java.time.ZoneId {
    /**
     * Calls current() on every invocation, so later receipts pick up zone changes.
     */
    override fun invoke(): java.time.ZoneId = zone.current()
}
