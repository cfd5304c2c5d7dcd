package com.garnevel.qsr.lite.di

import com.garnevel.core.model.TenantPrintZone

import java.time.ZoneId

/** Tenant timezone for receipts. */
class ReceiptZoneProvider(
    private val tenantPrintZone: TenantPrintZone,
) : () -> ZoneId { override fun invoke(): ZoneId = tenantPrintZone.current() }
