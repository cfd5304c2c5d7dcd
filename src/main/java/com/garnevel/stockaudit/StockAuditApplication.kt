package com.garnevel.stockaudit

import android.app.Application
import com.garnevel.core.appupdate.AppUpdate
import com.garnevel.core.appupdate.AppUpdateHost
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.stockaudit.di.AppContainer
import com.garnevel.stockaudit.work.AuditDrainScheduler

/**
 * Application container only — wires the lite-mode container, schedules the periodic background
 * audit-drain worker, and starts the in-app update checks per [AppConfig.distribution].
 */
class StockAuditApplication : Application(), AppUpdateHost {
    lateinit var container: AppContainer
        private set

    /**
     * Reading this before onCreate throws, because container is lateinit.
     */
    override val updateController: UpdateController get() = container.updateController

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so updateController is ready before update checks start.
        container = HandheldRuntime.container(this)
        // Runs on every process start. The scheduler owns any de-duplication.
        AuditDrainScheduler.schedulePeriodic(this)
        AppUpdate.start(this, AppConfig.distribution)
    }
}
