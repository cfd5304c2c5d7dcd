package com.garnevel.retail.lite.host

import com.garnevel.feature.waiter.WaiterFlavor

/** Waiter lite mode: the full-service flavour of [WaiterMode]. */
object WaiterLiteMode : WaiterMode(
    "waiter",
    CombinedWaiterActivity::class.java,
    "Waiter",
    WaiterFlavor.FullService,
)
