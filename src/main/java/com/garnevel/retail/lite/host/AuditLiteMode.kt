/*
 * Defines the stock audit mode. Each lambda takes a Context and reaches the shared handheld
 * runtime container for the provisioning store, local wipe, tenant refresh or periodic drain
 * scheduling.
 */
package com.garnevel.retail.lite.host

import com.garnevel.stockaudit.HandheldRuntime
import com.garnevel.stockaudit.MainActivity
import com.garnevel.stockaudit.work.AuditDrainScheduler

/**
 * Both work names are spread into the vararg parameter.
 */
object AuditLiteMode : StockLiteMode(
    id = "audit",
    activity = MainActivity::class.java,
    store = { context -> HandheldRuntime.container(context).stockOps.provisioningStore },
    wipe = { context -> HandheldRuntime.container(context).wipeLocalData() },
    refresh = { context -> HandheldRuntime.container(context).stockOps.refreshTenantContext() },
    schedule = { context -> AuditDrainScheduler.schedulePeriodic(context) },
    workNames = *arrayOf("stockaudit-drain-periodic", "stockaudit-drain-now"),
)
