/*
 * Runs the shared waiter screen against WaiterLiteMode's container.
 */
package com.garnevel.retail.lite.host

import android.content.Context
import com.garnevel.feature.waiter.WaiterMainActivity
import com.garnevel.feature.waiter.di.WaiterContainer

class CombinedWaiterActivity : WaiterMainActivity() {

    override fun resolveContainer(context: Context): WaiterContainer =
        WaiterLiteMode.container(context)

    /**
     * This differs from the campur waiter's name, so the two activities pass different preference
     * names.
     */
    override fun languagePreferences(context: Context): String =
        "waiter_garnevel.waiter.prefs"
}
