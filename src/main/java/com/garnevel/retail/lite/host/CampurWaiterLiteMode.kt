package com.garnevel.retail.lite.host

import com.garnevel.feature.waiter.WaiterFlavor

/**
 * Uses the MixedRice flavor with its own activity and tenant type.
 */
object CampurWaiterLiteMode : WaiterMode(
    flavorId = "campur_waiter",
    activityClass = CombinedCampurWaiterActivity::class.java,
    expectedTenantType = "MixedRiceWaiter",
    flavor = WaiterFlavor.MixedRice,
)
