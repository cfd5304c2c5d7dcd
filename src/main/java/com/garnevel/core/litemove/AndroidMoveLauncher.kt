/*
 * Opens another app through Android intents, either a deep link limited to one package or a store
 * page that tries the market scheme before the given URL. A launch returns false instead of
 * throwing when no handler exists or the system refuses it.
 */
package com.garnevel.core.litemove

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/// Android implementation of [MoveLauncher].
class AndroidMoveLauncher(context: Context) : MoveLauncher {
    private val context = context.applicationContext

    override fun openApp(deepLink: String): Boolean = open(
        Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).setPackage("com.stafy.GarneVel.Lite")
    )

    override fun openStore(storeUrl: String): Boolean {
        val marketIntent = Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=com.stafy.GarneVel.Lite"))
        if (open(marketIntent)) return true
        return open(Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)))
    }

    private fun open(intent: Intent): Boolean = try {
        // The new-task flag is needed because the application context, not an activity, starts the
        // activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }
}
