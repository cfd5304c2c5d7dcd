package com.garnevel.core.appupdate

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the version poll ([refresh]) and the download + install sequence ([startUpdate]),
 * exposing [state] for the banner.
 *
 * An optional update may be deferred ("Later") at most twice per installed build; after that the
 * reminder can enforce it. A server-required update (below `minSupported`) is always required.
 *
 * When [selfUpdates] is false, [refresh] reports up to date without checking and [startUpdate]
 * does nothing.
 */
class UpdateController(
    private val scope: CoroutineScope,
    private val checker: UpdateChecker,
    private val downloader: UpdateDownloader,
    private val installer: ApkInstaller,
    private val installedVersionCode: Int,
    private val downloadDir: File,
    private val reminderStore: UpdateReminderStore,
    private val snoozeMillis: Long = 10_800_000L,
    /** Decides whether this build checks for and installs its own updates ([selfUpdates]). */
    val distribution: AppDistribution = AppDistribution.SIDELOAD,
) {
    private val _state = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)

    /** The banner state a UI observes. */
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    /** Whether this build is responsible for downloading/installing its own APK updates. */
    val selfUpdates: Boolean get() = distribution.selfUpdates

    /** The update manifest URL the checker polls. */
    val manifestUrl: String get() = checker.manifestUrl

    /**
     * Without self-updates refresh returns before touching this flow, so it starts out Complete.
     */
    private val _checkState = MutableStateFlow(
        if (selfUpdates) UpdateCheckState.NotStarted else UpdateCheckState.Complete,
    )

    /** State of the last version check. */
    val checkState: StateFlow<UpdateCheckState> = _checkState.asStateFlow()

    private val _pendingManifest = MutableStateFlow<UpdateManifest?>(null)

    /** The update currently on offer, or null when the build is up to date. */
    val pendingManifest: StateFlow<UpdateManifest?> = _pendingManifest.asStateFlow()

    private val _snoozed = MutableStateFlow(false)
    /**
     * True while a snooze is running.
     */
    val bannerDismissed: StateFlow<Boolean> = _snoozed.asStateFlow()

    private val _latersUsed = MutableStateFlow(0)
    /**
     * Starts at 2 because the stored count is only read on the first refresh.
     */
    private val _latersLeft = MutableStateFlow(latersLeftFor(0))

    /** How many Later presses remain for the installed build. */
    val latersLeft: StateFlow<Int> = _latersLeft.asStateFlow()

    private val _enforced = MutableStateFlow(false)

    /** True once the update has been enforced on this device. */
    val enforced: StateFlow<Boolean> = _enforced.asStateFlow()

    private val _reminder = MutableStateFlow<UpdateReminder>(UpdateReminder.None)
    internal val reminder: StateFlow<UpdateReminder> = _reminder.asStateFlow()

    @Volatile
    private var latersLoaded = false

    @Volatile
    private var snoozeJob: Job? = null

    @Volatile
    private var updateJob: Job? = null

    @Volatile
    private var reminderPresented = false

    /** One poll for a newer GARNEVEL build (no-op reporting [UpdateStatus.UpToDate] without self-updates). */
    suspend fun refresh(): UpdateStatus {
        if (!selfUpdates) {
            return UpdateStatus.UpToDate
        }
        _checkState.value = UpdateCheckState.Checking

        return try {
            loadLatersOnce()
            val status = checker.check(installedVersionCode)
            when (status) {
                is UpdateStatus.UpToDate -> {
                    _pendingManifest.value = null
                    _state.value = UpdateUiState.Idle
                    // An up-to-date build clears the Later count; the store is written only when
                    // the count was nonzero.
                    if (_latersUsed.value != 0) setLatersUsed(0)
                    _enforced.value = false
                    reminderPresented = false
                    endSnooze()
                }
                is UpdateStatus.Optional -> {
                    _pendingManifest.value = status.manifest
                    // An optional offer is still shown as required when it is below minSupported
                    // or was already enforced.
                    _state.value = UpdateUiState.Available(
                        status.manifest,
                        required = isRequired(status.manifest),
                    )
                }
                is UpdateStatus.Required -> {
                    _pendingManifest.value = status.manifest
                    _state.value = UpdateUiState.Available(status.manifest, required = true)
                }
            }
            _checkState.value = UpdateCheckState.Complete
            publishReminder()
            status
        } catch (e: Exception) {
            // The check is marked Failed before the exception is rethrown to the caller.
            _checkState.value = UpdateCheckState.Failed
            throw e
        }
    }

    /**
     * Runs [refresh] but converts any failure into an [UpdateUiState.Error] and returns null.
     */
    suspend fun refreshSafely(): UpdateStatus? {
        return try {
            refresh()
        } catch (t: Throwable) {
            setState(UpdateUiState.Error(describeUpdateFailure(t, manifestUrl)))
            null
        }
    }

    /** Same as pressing Later on the banner. */
    fun dismissBanner() {
        deferOrEnforce()
    }

    /**
     * True when [manifest] is below the server floor (`minSupported`) or the update has been
     * enforced on this device.
     */
    fun isRequired(manifest: UpdateManifest): Boolean =
        isServerRequired(manifest) || _enforced.value

    /** True when the installed build is below the manifest's `minSupported`. */
    fun isServerRequired(manifest: UpdateManifest): Boolean =
        installedVersionCode < manifest.minSupported

    /** Marks the reminder as being asked if one is due; returns whether it was. */
    fun beginReminder(): Boolean = synchronized(this) {
        // Only an Ask reminder can be presented; any other reminder returns false and changes
        // nothing.
        if (_reminder.value is UpdateReminder.Ask) {
            reminderPresented = true
            publishReminder()
            true
        } else {
            false
        }
    }

    @Synchronized
    fun holdReminder() {
        // With no update on offer there is nothing to hold the reminder for.
        if (_pendingManifest.value == null) return
        reminderPresented = true
        publishReminder()
    }

    @Synchronized
    fun releaseReminder() {
        // Skips republishing when no reminder is being presented.
        if (!reminderPresented) return
        reminderPresented = false
        publishReminder()
    }

    @Synchronized
    fun dismissReminder() {
        reminderPresented = false
        deferOrEnforce()
    }

    /** Enforces the pending update only while the reminder asks for enforcement. */
    @Synchronized
    fun enforceReminder() {
        if (_reminder.value != UpdateReminder.Enforce) return
        enforce()
    }

    /** Returns from a terminal failure to the optional banner state without spending a second Later. */
    @Synchronized
    fun continueForNow() {
        val state = _state.value
        if (!canContinueForNow(state)) return
        val manifest = _pendingManifest.value ?: return
        _enforced.value = false
        // Enforcement from spent Laters is lifted, but the server floor still makes the update
        // required. A snooze starts without calling addLater.
        _state.value = UpdateUiState.Available(manifest, required = isServerRequired(manifest))
        startSnooze()
        publishReminder()
    }

    fun canContinueForNow(state: UpdateUiState): Boolean {
        val manifest = _pendingManifest.value ?: return false
        return requiredBecauseOfLaters(manifest) &&
            state is UpdateUiState.Error && state.afterAttempt
    }

    fun requiredBecauseOfLaters(manifest: UpdateManifest): Boolean = _enforced.value && !isServerRequired(manifest)

    /** Installer was aborted — back to the prompt without consuming another Later. */
    fun onInstallAborted() {
        val manifest = _pendingManifest.value
        setState(
            if (manifest == null) UpdateUiState.Idle else UpdateUiState.Available(
                manifest,
                required = isRequired(manifest),
            ),
        )
    }

    /** Install failed — show [message]. */
    fun onInstallFailed(message: String) {
        setState(UpdateUiState.Error(message, afterAttempt = true))
    }

    /**
     * Continues after the install-permission screen: starts the update if [granted], otherwise
     * shows [blockedMessage]. Ignored while a download or install is running.
     */
    fun onInstallPermissionResult(granted: Boolean, blockedMessage: String) {
        // A permission result arriving mid-download or mid-install must not start a second run.
        if (_state.value is UpdateUiState.Downloading || _state.value is UpdateUiState.Installing) return
        if (granted) {
            startUpdate()
        } else {
            onInstallFailed(blockedMessage)
        }
    }

    /**
     * Re-polls right before an install so "Install now" cannot accept a superseded APK when a
     * newer release arrived while the banner was visible. Keeps [held] if the poll fails.
     */
    private suspend fun freshManifest(held: UpdateManifest): UpdateManifest? {
        // A failed poll falls back to the held manifest, so a network error never blocks the
        // install. An up-to-date answer returns null, and the install is dropped because refresh
        // has already reset the banner to Idle.
        val status = runCatching { refresh() }.getOrNull()
        return when {
            status == null -> held
            status is UpdateStatus.UpToDate -> null
            else -> _pendingManifest.value ?: held
        }
    }

    /**
     * Re-checks the manifest (see [freshManifest]), downloads and verifies the APK, then hands
     * the downloaded file to the installer. Progress and failures are published through [state].
     */
    @Synchronized
    fun startUpdate() {
        if (!selfUpdates) return
        if (updateJob?.isActive == true) return
        val held = _pendingManifest.value ?: return
        updateJob = scope.launch {
            try {
                // Null means the installed build is already current, so nothing is downloaded.
                val manifest = freshManifest(held) ?: return@launch

                setState(UpdateUiState.Downloading(0))
                // Each download writes to the same file name, replacing any earlier APK.
                val apk = File(downloadDir, "update.apk")
                val downloaded = downloader.download(
                    manifest.apkUrl,
                    apk,
                    manifest.sha256,
                    { progress ->
                        setState(UpdateUiState.Downloading(progress))
                    },
                )
                setState(UpdateUiState.Installing)
                when (val result = installer.install(downloaded)) {
                    is InstallResult.Success -> Unit
                    is InstallResult.Failure -> {
                        setState(UpdateUiState.Error(result.message, afterAttempt = true))
                    }
                }
            } catch (e: Exception) {
                // Every failure is marked afterAttempt, so continueForNow can apply and a later
                // dismiss spends no Later.
                setState(UpdateUiState.Error(e.message ?: "Update failed", afterAttempt = true))
            }
        }
    }

    private fun setState(value: UpdateUiState) {
        _state.value = value
        publishReminder()
    }

    /** One "Later" press: spends a Later and snoozes the reminder unless the update is required. */
    @Synchronized
    private fun deferOrEnforce() {
        val manifest = _pendingManifest.value ?: return
        // A required update cannot be deferred: no Later is spent and no snooze starts.
        if (isServerRequired(manifest) || _enforced.value) return
        // While a snooze is running, further Later presses spend nothing and do not restart the
        // timer.
        if (_snoozed.value) {
            publishReminder()
            return
        }

        // Only a plain Later on the offer, or on an error shown before any install attempt, spends
        // a Later. Failures after an attempt and the Downloading/Installing states snooze nothing
        // and keep the count.
        when (val state = _state.value) {
            is UpdateUiState.Available -> addLater()
            is UpdateUiState.Error -> if (!state.afterAttempt) addLater()
            else -> return publishReminder()
        }
        startSnooze()
        publishReminder()
    }

    private fun enforce() {
        val manifest = _pendingManifest.value ?: return
        _enforced.value = true
        // Only the offer banner is switched to required; progress and error states are left as
        // they are.
        if (_state.value is UpdateUiState.Available) {
            _state.value = UpdateUiState.Available(manifest, required = true)
        }
        publishReminder()
    }

    private fun addLater() {
        // The count saturates at two. With two already used it stays two and latersLeft stays 0.
        val used = (_latersUsed.value + 1).coerceAtMost(2)
        setLatersUsed(used)
    }

    @Synchronized
    private fun loadLatersOnce() {
        // The flag is set before reading the store, so the store is read at most once per
        // controller.
        if (latersLoaded) return
        latersLoaded = true
        val used = reminderStore.latersUsed(installedVersionCode)
        _latersUsed.value = used
        _latersLeft.value = latersLeftFor(used)
    }

    private fun setLatersUsed(count: Int) {
        _latersUsed.value = count
        _latersLeft.value = latersLeftFor(count)
        // The count is persisted under installedVersionCode, so each installed build keeps its own
        // tally.
        reminderStore.setLatersUsed(installedVersionCode, count)
    }

    private fun startSnooze() {
        // Cancelling the previous timer makes the newest snooze the only one that can clear the
        // flag. Each snooze lasts the full snoozeMillis; the default 10_800_000 ms is three hours.
        snoozeJob?.cancel()
        _snoozed.value = true
        snoozeJob = scope.launch {
            delay(snoozeMillis)
            _snoozed.value = false
            publishReminder()
        }
    }

    private fun endSnooze() {
        snoozeJob?.cancel()
        snoozeJob = null
        _snoozed.value = false
    }

    @Synchronized
    private fun publishReminder() {
        val manifest = _pendingManifest.value
        _reminder.value = updateReminderFor(
            _state.value,
            manifest,
            manifest != null && isServerRequired(manifest),
            _latersUsed.value,
            _snoozed.value,
            _enforced.value,
            reminderPresented,
        )
    }

    /**
     * Remaining Laters out of two, never negative. For example, 0 used leaves 2 and 3 used leaves
     * 0.
     */
    private fun latersLeftFor(used: Int): Int = (2 - used).coerceAtLeast(0)
}
