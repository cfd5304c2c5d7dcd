package com.garnevel.core.appupdate

import android.content.Context
import android.content.Intent
import android.os.Process

/**
 * Restarts the app from scratch, as after a device reset: the launcher activity is started in a
 * fresh task and this process ends, so every in-memory container is rebuilt from the cleared
 * storage when the launcher activity comes up in a new process.
 */
fun relaunchFromScratch(context: Context) {
    val appContext = context.applicationContext
    val launch = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
    // Without a launcher entry there is nothing to come back to; the process still ends.
    if (launch?.component != null) {
        appContext.startActivity(Intent.makeRestartActivityTask(launch.component))
    }
    Process.killProcess(Process.myPid())
}
