package com.garnevel.retail.lite.host

/**
 * Stock Count mode, backed by the count module's handheld runtime.
 */
object CountLiteMode : StockLiteMode(
    flavorId = "count",
    mainActivityClass = com.garnevel.count.MainActivity::class.java,
    provisioningStore = { context ->
        com.garnevel.count.HandheldRuntime.container(context).provisioningStore
    },
    wipeLocalData = { context ->
        com.garnevel.count.HandheldRuntime.container(context).wipeLocalData()
    },
    refreshTenantContext = { context ->
        com.garnevel.count.HandheldRuntime.container(context).triggerDrain()
    },
    scheduleDrainWorker = { context ->
        com.garnevel.count.work.DrainScheduler.schedule(context)
    },
    drainWorkTags = arrayOf("stocktake-drain"),
)
