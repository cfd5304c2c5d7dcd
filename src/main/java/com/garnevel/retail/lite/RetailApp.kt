package com.garnevel.retail.lite

import android.app.Application
import android.content.Context
import com.garnevel.core.appupdate.AppUpdate
import com.garnevel.core.appupdate.AppUpdateHost
import com.garnevel.core.appupdate.PlayUpdateLifecycle
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.litehost.LiteHost
import com.garnevel.retail.lite.di.AppContainer
import com.garnevel.retail.lite.work.DrainScheduler

/**
 * Application singleton. Owns the [AppContainer] for the process lifetime and
 * exposes its [UpdateController] as the [AppUpdateHost].
 */
class RetailApp : Application(), AppUpdateHost {
    lateinit var container: AppContainer
        private set

    /**
     * Reading this before onCreate assigns container throws, because container is lateinit.
     */
    override val updateController: UpdateController
        get() = container.updateController

    override fun onCreate() {
        super.onCreate()
        val context: Context = this
        // The lambda reads container lazily, and container is assigned only on the next statement,
        // so LiteHost must not invoke it during init.
        LiteHost.init(context = context, combined = true) { container.updateController }

        container = AppContainer(context)

        // Schedule the background drain worker.
        DrainScheduler.schedule(context)

        // Start the background update check and install the Play update
        // lifecycle handler.
        AppUpdate.start(this, AppConfig.distribution)
        PlayUpdateLifecycle.install(
            this,
            isProductionChannel = false,
        )
    }
}
