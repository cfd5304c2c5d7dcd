package com.garnevel.retail.lite.host

import com.garnevel.shelf.HandheldRuntime
import com.garnevel.shelf.MainActivity
import com.garnevel.shelf.work.ShelfDrainScheduler

/** Shelf lite mode; provisioning is mode-checked generically — see [StockLiteMode]. */
object ShelfLiteMode : StockLiteMode(
    id = "shelf",
    activity = MainActivity::class.java,
    store = { HandheldRuntime.container(it).stockOps.provisioningStore },
    wipe = { HandheldRuntime.container(it).wipeLocalData() },
    refresh = { HandheldRuntime.container(it).stockOps.refreshTenantContext() },
    schedule = ShelfDrainScheduler::schedule,
    "shelf-drain",
    "shelf-drain-now",
)
