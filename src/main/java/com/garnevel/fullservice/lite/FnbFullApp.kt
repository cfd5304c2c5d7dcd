package com.garnevel.fullservice.lite

import android.app.Application
import android.content.Context

import com.garnevel.core.appupdate.AppUpdate
import com.garnevel.core.appupdate.AppUpdateHost
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.litehost.LiteHost
import com.garnevel.fullservice.lite.di.AppContainer
import com.garnevel.fullservice.lite.work.DrainScheduler

/**
 * Application entry point — one instance per process. `onCreate` runs once
 * before any `Activity`, `Service`, `Receiver`, or `ContentProvider` is
 * created, so it's the place to wire the app-owned singletons.
 */
class FnbFullApp : Application(), AppUpdateHost {

    /** The process app container, shared with [FnbLiteMode]. */
    val container: AppContainer
        get() = FnbLiteMode.container(this)

    /**
     * A getter, not a stored field, so each read goes through FnbLiteMode.container and gets the
     * one per-process instance.
     */
    override val updateController: UpdateController
        get() = container.updateController

    /**
     * Nothing else in the process runs before this, so the container and drain schedule exist
     * before any component starts.
     */
    override fun onCreate() {
        super.onCreate()
        // Initialise the lite host before any subsystem uses it.
        LiteHost.init(this, false)
        // Realise the container so it exists from process start.
        container
        // (Re)schedule the background drain work.
        DrainScheduler.schedule(this)
        // Start the self-update check against the app's distribution.
        AppUpdate.start(this, AppConfig.distribution)
    }
}
