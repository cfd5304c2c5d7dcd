package com.garnevel.retail.lite.host

import android.content.Context
import com.garnevel.quickreceive.HandheldRuntime
import com.garnevel.quickreceive.MainActivity
import com.garnevel.quickreceive.work.QuickReceiveDrainScheduler

/**
 * Lite mode for the Quick-Receive hand-held app, routed as "receive".
 */
object ReceiveLiteMode : StockLiteMode(
    "receive",
    MainActivity::class.java,
    { ctx: Context -> HandheldRuntime.container(ctx).stockOps.provisioningStore },
    { ctx: Context -> HandheldRuntime.container(ctx).wipeLocalData() },
    { ctx: Context -> HandheldRuntime.container(ctx).stockOps.refreshTenantContext() },
    // Schedules the periodic drain of the receive outbox.
    { ctx: Context -> QuickReceiveDrainScheduler.schedulePeriodic(ctx) },
    *arrayOf("quickreceive-drain-periodic", "quickreceive-drain-now"),
)
