/*
 * Declares the mixed-rice waiter mode, pairing its activity with the MixedRice flavor and terminal
 * mode.
 */
package com.garnevel.retail.lite.host

import com.garnevel.feature.waiter.WaiterFlavor

object CampurWaiterLiteMode : WaiterMode(
    id = "campur_waiter",
    activity = CombinedCampurWaiterActivity::class.java,
    terminalMode = "MixedRiceWaiter",
    flavor = WaiterFlavor.MixedRice,
)
