/*
 * Builds the dependency container, schedules periodic drain work, starts app updates, and serves
 * the container's update controller to AppUpdateHost.
 */
package com.garnevel.quickreceive

import android.app.Application
import com.garnevel.core.appupdate.AppUpdate
import com.garnevel.core.appupdate.AppUpdateHost
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.quickreceive.di.AppContainer
import com.garnevel.quickreceive.work.QuickReceiveDrainScheduler

class QuickReceiveApplication : Application(), AppUpdateHost {
    /**
     * Assigned only in onCreate; reading it earlier throws because it is lateinit.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = HandheldRuntime.container(this)
        // Schedule the periodic drain work on every process start.
        QuickReceiveDrainScheduler.schedulePeriodic(this)
        // Runs after the container is assigned, since updateController reads it.
        AppUpdate.start(this, AppConfig.distribution)
    }

    // Exposes the container's updater through AppUpdateHost.
    override val updateController: UpdateController get() = container.updateController
}
