package com.garnevel.qsr.lite

import android.app.Application
import android.content.Context
import com.garnevel.core.appupdate.AppUpdate
import com.garnevel.core.appupdate.AppUpdateHost
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.litehost.LiteHost
import com.garnevel.qsr.lite.di.AppContainer
import com.garnevel.qsr.lite.work.DrainScheduler

/**
 * SnackOrder Lite application class.
 */
class QsrLiteApp : Application(), AppUpdateHost {

    /**
     * Delegates to QsrLiteMode, so the application and the launcher entry share one container.
     */
    val container: AppContainer get() = QsrLiteMode.container(this as Context)

    // exposes the container's update controller (AppUpdateHost).
    override val updateController: UpdateController get() = container.updateController

    override fun onCreate() {
        super.onCreate()
        // LiteHost is initialised before the container is built and the drain is scheduled.
        LiteHost.init(this, false)
        container                  // create the container eagerly so the first screen doesn't pay for it
        DrainScheduler.schedule(this)   // periodic drain
        // Wire the in-app updater.
        AppUpdate.install(this)
    }
}
