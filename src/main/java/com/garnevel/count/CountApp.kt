package com.garnevel.count

import android.app.Application

import com.garnevel.core.appupdate.AppUpdate
import com.garnevel.core.appupdate.AppUpdateHost
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.count.di.AppContainer
import com.garnevel.count.work.DrainScheduler

/**
 * KhaiD Count. Builds the shared container, schedules the drain worker and starts
 * the in-app update check via [AppUpdate.start].
 */
class CountApp : Application(), AppUpdateHost {
    lateinit var container: AppContainer
        private set

    /** Exposes the update controller to the launch-gate overlay. */
    override val updateController: UpdateController get() = container.updateController

    override fun onCreate() {
        super.onCreate()
        // Assigned first: updateController reads this lateinit property, and any read before this
        // line throws.
        container = HandheldRuntime.container(this)
        // Schedule the background drain worker.
        DrainScheduler.schedule(this)
        // Runs after the container exists, since this app is passed in as the AppUpdateHost.
        AppUpdate.start(this, AppConfig.distribution)
    }
}
