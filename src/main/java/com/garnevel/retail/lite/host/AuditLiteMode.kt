package com.garnevel.retail.lite.host

import com.garnevel.stockaudit.HandheldRuntime
import com.garnevel.stockaudit.MainActivity
import com.garnevel.stockaudit.work.AuditDrainScheduler

/**
 * Container lookups go through HandheldRuntime on every call. Both the periodic and the immediate
 * drain tags are listed.
 */
object AuditLiteMode : StockLiteMode(
    flavorId = "audit",
    mainActivityClass = MainActivity::class.java,
    provisioningStore = { context -> HandheldRuntime.container(context).stockOps.provisioningStore },
    wipeLocalData = { context -> HandheldRuntime.container(context).wipeLocalData() },
    refreshTenantContext = { context -> HandheldRuntime.container(context).stockOps.refreshTenantContext() },
    scheduleDrainWorker = { context -> AuditDrainScheduler.schedulePeriodic(context) },
    drainWorkTags = arrayOf("stockaudit-drain-periodic", "stockaudit-drain-now"),
)
