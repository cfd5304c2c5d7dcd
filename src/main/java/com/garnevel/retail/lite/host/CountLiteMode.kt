package com.garnevel.retail.lite.host

/**
 * Stock Count mode, backed by the count module's handheld runtime.
 */
object CountLiteMode : StockLiteMode(
    id = "count",
    activity = com.garnevel.count.MainActivity::class.java,
    store = { context ->
        com.garnevel.count.HandheldRuntime.container(context).provisioningStore
    },
    wipe = { context ->
        com.garnevel.count.HandheldRuntime.container(context).wipeLocalData()
    },
    refresh = { context ->
        com.garnevel.count.HandheldRuntime.container(context).triggerDrain()
    },
    schedule = { context ->
        com.garnevel.count.work.DrainScheduler.schedule(context)
    },
    workNames = *arrayOf("stocktake-drain"),
)
