package com.garnevel.core.appupdate.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.garnevel.core.appupdate.AppUpdateHost

/**
 * Shows [UpdateBanner] and update reminders when the application implements
 * [com.garnevel.core.appupdate.AppUpdateHost]; otherwise shows nothing.
 */
@Composable
fun SetupUpdateBanner(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // If the application does not implement AppUpdateHost, the composable returns here before
    // emitting any UI.
    val host = context.applicationContext as? AppUpdateHost ?: return
    UpdateReminderHost(host.updateController)
    UpdateBanner(host.updateController, modifier)
}
