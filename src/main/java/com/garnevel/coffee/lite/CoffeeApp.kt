package com.garnevel.coffee.lite

import android.app.Application
import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.coffee.lite.work.DrainScheduler
import com.garnevel.core.appupdate.AppUpdate
import com.garnevel.core.appupdate.AppUpdateHost
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.setupui.launch.LaunchLinkHandler
import com.garnevel.core.setupui.launch.LaunchLinkHost

class CoffeeApp : Application(), AppUpdateHost, LaunchLinkHost {

    /** The composition root, created on first use inside CoffeeLiteMode. */
    val container: AppContainer get() = CoffeeLiteMode.container(this)

    /** The host's update hook; delegates to the container. */
    override val updateController: UpdateController get() = container.updateController

    /**
     * Launch links handed over by LaunchLinkActivity set this counter up as the setup screen
     * would (the manifest allows cleartext), then relaunch it.
     */
    override val launchLinkHandler: LaunchLinkHandler by lazy {
        LaunchLinkHandler(
            container.scope,
            container.provisioningClient,
            container.provisioningStore,
            AppConfig.defaultServerUrl,
            setOf("Coffee"),
            allowCleartext = true,
            wipeLocalData = { container.wipeLocalData() },
            seed = { _, progress -> container.finishSetup(progress) },
            relaunch = container::relaunchAfterReset,
        )
    }

    override fun onCreate() {
        super.onCreate()
        // Initialise the lite host, warm the container, schedule the background drain
        // and install the app-update support.
        LiteHost.init(this, false)
        // Reading the property creates the container now instead of on first use elsewhere.
        container // warm the container
        DrainScheduler.schedule(this)
        AppUpdate.install(this)
    }
}
