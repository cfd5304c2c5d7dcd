package com.garnevel.mixedrice.lite

import android.app.Application
import com.garnevel.core.appupdate.AppUpdate
import com.garnevel.core.appupdate.AppUpdateHost
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.litehost.LiteHost
import com.garnevel.mixedrice.lite.di.AppContainer
import com.garnevel.mixedrice.lite.work.DrainScheduler

/**
 * Application of the mixed-rice Lite bundle: initialises the host, builds the
 * container, schedules the background drain and installs the app updater.
 */
class NasiCampurApp : Application(), AppUpdateHost {

    /** Process-wide composition container — the one [CampurLiteMode] holds. */
    val container: AppContainer get() = CampurLiteMode.container(this)

    /** The host's updater. */
    override val updateController: UpdateController
        get() = container.updateController

    /**
     * Runs once per process start, so the container is built and the drain rescheduled every time
     * the process starts.
     */
    override fun onCreate() {
        super.onCreate()
        // Initialised first, before the container, scheduler and updater are touched.
        LiteHost.init(this, false)
        // Touch the container so it is built at process start.
        container
        // Periodic on-device sync drain.
        DrainScheduler.schedule(this)
        // Install the app updater.
        AppUpdate.install(this)
    }
}
