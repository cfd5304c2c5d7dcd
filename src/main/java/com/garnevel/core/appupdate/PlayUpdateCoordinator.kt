/*
 * Follows a flexible Play in-app update and publishes its progress as a `StateFlow` of
 * `PlayUpdateState`. `onResume` asks the update manager for update info at most once per
 * `CHECK_INTERVAL`. It ignores that limit when the stored in-flight flag shows a download that
 * this process has not yet queried. The query result and the install listener both turn install
 * status into a state and store the in-flight flag. `start` needs the info from an earlier
 * successful query, `later` hides the prompt and restarts the interval, and `restart` only acts
 * once the update is `Ready`.
 */
package com.garnevel.core.appupdate

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlayUpdateCoordinator(
    private val manager: AppUpdateManager,
    private val preferences: SharedPreferences,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Starts `Hidden`, so nothing is shown until a query or install event says otherwise.
     */
    private val mutableState = MutableStateFlow(PlayUpdateState.Hidden)
    val state: StateFlow<PlayUpdateState> = mutableState.asStateFlow()
    /**
     * Kept only in memory, so after a process restart a stored in-flight flag forces one fresh
     * query.
     */
    private var queriedThisProcess = false
    /**
     * Blocks overlapping queries; every success and failure path clears it again.
     */
    private var checking = false
    /**
     * Info from the last successful query, which `start` needs to launch the flow.
     */
    private var updateInfo: AppUpdateInfo? = null
    /**
     * Mirrors install events into the state and the stored flag; statuses not listed here change
     * neither.
     */
    private val listener = InstallStateUpdatedListener { installState ->
        when (installState.installStatus()) {
            InstallStatus.DOWNLOADED -> {
                preferences.edit().putBoolean(IN_FLIGHT, true).apply()
                mutableState.value = PlayUpdateState.Ready
            }

            InstallStatus.DOWNLOADING,
            InstallStatus.PENDING,
            InstallStatus.INSTALLING,
            -> {
                preferences.edit().putBoolean(IN_FLIGHT, true).apply()
                mutableState.value = PlayUpdateState.Downloading
            }

            InstallStatus.INSTALLED,
            InstallStatus.FAILED,
            InstallStatus.CANCELED,
            -> {
                preferences.edit().putBoolean(IN_FLIGHT, false).apply()
                mutableState.value = PlayUpdateState.Hidden
            }
        }
    }

    /**
     * Registered at construction, so install events update the state even before the first query.
     */
    init { manager.registerListener(listener) }

    fun onResume() {
        if (checking) return
        val nowMs = now()
        val inFlight = preferences.getBoolean(IN_FLIGHT, false)
        // `Long.MIN_VALUE` marks a check that has never been stored.
        val lastCheck = preferences.getLong(LAST_CHECK, Long.MIN_VALUE)
        val forcedByActiveDownload = inFlight && !queriedThisProcess
        // Skips the query when the last check was under 12 hours ago, e.g. last at 1000 and now at
        // 43200999. A clock that moved backwards (now below last) does not skip, and neither does
        // a forced check.
        if (lastCheck != Long.MIN_VALUE &&
            nowMs >= lastCheck &&
            nowMs - lastCheck < CHECK_INTERVAL &&
            !forcedByActiveDownload
        ) return
        checking = true
        queriedThisProcess = true
        // The time is stored before the query runs, so a failed query still counts toward the
        // interval.
        preferences.edit().putLong(LAST_CHECK, nowMs).apply()
        // `runCatching` only catches a synchronous throw; a failed task is handled by its own
        // failure listener.
        runCatching { manager.getAppUpdateInfo() }
            .onFailure { checking = false }
            .onSuccess { task ->
                task.addOnSuccessListener { info ->
                    checking = false
                    updateInfo = info
                    // A finished download wins over an ongoing one, which wins over an available
                    // flexible update; anything else hides the prompt.
                    mutableState.value = when {
                        info.installStatus() == InstallStatus.DOWNLOADED -> PlayUpdateState.Ready
                        info.installStatus() == InstallStatus.DOWNLOADING ||
                            info.installStatus() == InstallStatus.PENDING ||
                            info.installStatus() == InstallStatus.INSTALLING ->
                            PlayUpdateState.Downloading
                        info.updateAvailability() ==
                            UpdateAvailability.UPDATE_AVAILABLE &&
                            info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) ->
                            PlayUpdateState.Available
                        else -> PlayUpdateState.Hidden
                    }
                    // The stored flag is set exactly when the new state is `Ready` or
                    // `Downloading`.
                    preferences.edit().putBoolean(
                        IN_FLIGHT,
                        mutableState.value == PlayUpdateState.Ready ||
                            mutableState.value == PlayUpdateState.Downloading,
                    ).apply()
                }.addOnFailureListener {
                    checking = false
                    // A failed query leaves `Ready` alone, so a downloaded update can still be
                    // installed.
                    if (mutableState.value != PlayUpdateState.Ready) {
                        mutableState.value = PlayUpdateState.Hidden
                    }
                }
            }
    }

    fun later() {
        mutableState.value = PlayUpdateState.Hidden
        // Stamping the check time means the next `onResume` skips for a full interval, unless a
        // download forces it.
        preferences.edit().putLong(LAST_CHECK, now()).apply()
    }

    fun start(launcher: ActivityResultLauncher<IntentSenderRequest>) {
        // Does nothing if no query has succeeded yet.
        val info = updateInfo ?: return
        // A thrown exception counts the same as a flow that did not start.
        val started = runCatching {
            manager.startUpdateFlowForResult(
                info,
                launcher,
                AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE),
            )
        }.getOrDefault(false)
        if (started) {
            preferences.edit().putBoolean(IN_FLIGHT, true).apply()
            mutableState.value = PlayUpdateState.Downloading
        } else mutableState.value = PlayUpdateState.Hidden
    }

    fun onActivityResult(resultCode: Int) {
        // Any result other than OK clears the flag and hides the prompt; on OK, later install
        // events drive the state.
        if (resultCode != Activity.RESULT_OK) {
            preferences.edit().putBoolean(IN_FLIGHT, false).apply()
            mutableState.value = PlayUpdateState.Hidden
        }
    }

    fun restart() {
        // Restarting is only allowed once the download is complete.
        if (mutableState.value != PlayUpdateState.Ready) return
        runCatching {
            manager.completeUpdate()
                .addOnFailureListener { mutableState.value = PlayUpdateState.Ready }
        }
    }

    companion object {
        private const val IN_FLIGHT = "play_update_in_flight"
        private const val LAST_CHECK = "play_update_last_check"
        /**
         * 12 hours, which is 43,200,000 ms.
         */
        const val CHECK_INTERVAL = 12L * 60L * 60L * 1000L
        @Volatile private var instance: PlayUpdateCoordinator? = null

        /**
         * Double-checked locking builds one shared instance from the application context.
         */
        fun forApplication(context: Context): PlayUpdateCoordinator =
            instance ?: synchronized(this) {
                instance ?: PlayUpdateCoordinator(
                    AppUpdateManagerFactory.create(context.applicationContext),
                    context.applicationContext
                        .getSharedPreferences("play-update", Context.MODE_PRIVATE),
                ).also { instance = it }
            }
    }
}
