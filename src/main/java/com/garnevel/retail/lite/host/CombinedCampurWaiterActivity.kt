/*
 * Runs the shared waiter screen against the campur waiter mode's container, with its own
 * preferences name.
 */
package com.garnevel.retail.lite.host

import android.content.Context
import com.garnevel.feature.waiter.WaiterMainActivity
import com.garnevel.feature.waiter.di.WaiterContainer

class CombinedCampurWaiterActivity : WaiterMainActivity() {

    override fun resolveContainer(context: Context): WaiterContainer =
        CampurWaiterLiteMode.container(context)

    /**
     * The prefix keeps this name apart from the plain waiter activity's.
     */
    override fun languagePreferences(context: Context): String =
        "campur_waiter_garnevel.waiter.prefs"
}
