package com.garnevel.service.lite

import android.app.Application
import com.garnevel.core.appupdate.AppUpdate
import com.garnevel.core.appupdate.AppUpdateHost
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.litehost.LiteHost
import com.garnevel.service.lite.di.AppContainer
import com.garnevel.service.lite.work.DrainScheduler

/**
 * Builds the [ServiceLiteMode.container] once on startup, schedules the background drain
 * and starts the in-app update check. Acts as [AppUpdateHost] through the container's update controller.
 */
class ServiceLiteApp : Application(), AppUpdateHost {
    /**
     * Delegates to ServiceLiteMode, which caches one instance, so every read returns the same
     * container.
     */
    val container: AppContainer
        get() = ServiceLiteMode.container(this)

    override val updateController: UpdateController
        get() = container.updateController

    override fun onCreate() {
        super.onCreate()
        // Must run before anything reads LiteHost, including AppVersion.
        LiteHost.init(this, false)
        // Read only to force the container to be built at startup instead of on first use.
        container
        DrainScheduler.schedule(this)
        AppUpdate.start(this, AppConfig.distribution)
    }
}
