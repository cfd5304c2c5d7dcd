package com.garnevel.core.appupdate

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Ties the Play in-app update check to the app's activities: each resumed activity lets the
 * process-wide [PlayUpdateCoordinator] ask Play for a newer build (the coordinator throttles
 * itself to one query per [PlayUpdateCoordinator.CHECK_INTERVAL]).
 *
 * Only a production-channel build is published through Play, so any other channel registers
 * nothing and never talks to Play.
 */
object PlayUpdateLifecycle {

    fun install(app: Application, isProductionChannel: Boolean) {
        if (!isProductionChannel) return
        app.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityResumed(activity: Activity) {
                    // Without Play services the coordinator cannot be built; the app goes on without it.
                    runCatching { PlayUpdateCoordinator.forApplication(activity).onResume() }
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
                override fun onActivityStarted(activity: Activity) = Unit
                override fun onActivityPaused(activity: Activity) = Unit
                override fun onActivityStopped(activity: Activity) = Unit
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
                override fun onActivityDestroyed(activity: Activity) = Unit
            },
        )
    }
}
