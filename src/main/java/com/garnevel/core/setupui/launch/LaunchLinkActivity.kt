package com.garnevel.core.setupui.launch

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Invisible handler for launch links on Android.
 *
 * What it does, in order:
 *  1. For a VIEW intent, hands the intent's raw data string to the host's
 *     [LaunchLinkHost.launchLinkHandler], when the application provides one.
 *  2. Brings the app to the foreground via its launch intent (`NEW_TASK | RESET_TASK_IF_NEEDED`)
 *     and `finish()`es itself.
 */
class LaunchLinkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent?.action == Intent.ACTION_VIEW) {
            (application as? LaunchLinkHost)?.launchLinkHandler?.accept(intent?.dataString.orEmpty())
        }
        val launch = packageManager
            .getLaunchIntentForPackage(packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        if (launch != null) startActivity(launch)
        finish()
    }
}
