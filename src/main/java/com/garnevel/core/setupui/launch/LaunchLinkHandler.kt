package com.garnevel.core.setupui.launch

import com.garnevel.core.model.DeviceConfigurationRefused
import com.garnevel.core.provisioning.ProvisionResult
import com.garnevel.core.provisioning.ProvisioningClient
import com.garnevel.core.provisioning.ProvisioningStore
import com.garnevel.core.provisioning.SetupCodeTooManyAttempts
import com.garnevel.core.provisioning.isSameProvisionedDevice
import com.garnevel.core.provisioning.launchHintsSwitchDevice
import com.garnevel.core.provisioning.mayLaunchOver
import com.garnevel.core.setupui.SetupCodeErrors
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Turns a pasted or deep-linked launch link into a live provisioning, with an
 * outcome for each way it can go wrong.
 *
 * A screen renders [state]; this class never touches the UI.
 *
 * @param seed runs once, immediately after a device switches identity and
 *   before the relaunch. A seed failure is swallowed: provisioning already
 *   succeeded, so the relaunch must happen. A rig with nothing to seed passes
 *   a no-op.
 * @param relaunch hands control back to the app after a successful link.
 * @param hasOpenTill a check for a till left open in local storage, which a
 *   device switch must not strand.
 * @param adoptLanguage receives the non-blank language code the link carried,
 *   once the handout has been saved.
 * @param acceptedModes the station roles this rig will wear, checked before a
 *   value is saved as own. A non-empty set is required.
 * @param allowCleartext passed to [LaunchLink.parse] to accept links that are
 *   not https.
 * @param wipeLocalData the local-storage wipe, run when an existing device
 *   switches identity. `null` means this rig has no destructive reset, so a
 *   switch on a provisioned device is refused outright.
 */
class LaunchLinkHandler(
    private val scope: CoroutineScope,
    private val client: ProvisioningClient,
    val store: ProvisioningStore,
    private val defaultServerUrl: String,
    private val acceptedModes: Set<String>,
    private val allowCleartext: Boolean,
    private val wipeLocalData: (() -> Unit)?,
    private val seed: suspend (ProvisionResult, (String) -> Unit) -> Unit,
    private val relaunch: () -> Unit,
    private val hasOpenTill: () -> Boolean = { false },
    val adoptLanguage: (language: String) -> Unit = {},
) {
    init {
        require(acceptedModes.isNotEmpty()) { "acceptedModes must name at least one PosTerminalMode" }
    }

    private val _state = MutableStateFlow<LaunchLinkState>(LaunchLinkState.Idle)
    val state: StateFlow<LaunchLinkState> = _state.asStateFlow()

    /** The destination a recovery link should return to. */
    fun returnTo(): String? = store.launchReturnTo()

    /** Drop a failed result so the screen returns to the idle entry prompt. */
    fun dismiss() {
        // Only Failed is cleared. A link in progress keeps running and its state stays.
        if (_state.value is LaunchLinkState.Failed)
            _state.value = LaunchLinkState.Idle
    }

    /**
     * Start linking from what was pasted or tapped. Ignored while a link is
     * already being resolved, so a second tap can't fire two provisions.
     */
    fun accept(raw: String) {
        // Both Idle and Failed let a new link start, so a failure can be retried without
        // dismiss().
        if (_state.value is LaunchLinkState.Working) return
        val target = when (val parsed = LaunchLink.parse(raw, defaultServerUrl, allowCleartext, store.baseUrl())) {
            is LaunchLinkParse.Ok -> parsed
            LaunchLinkParse.Insecure -> return fail(ERROR_INSECURE)
            LaunchLinkParse.Invalid -> return fail(ERROR_BAD_LINK)
        }
        // Set before launching so a second accept() on the same thread already sees Working and
        // returns.
        _state.value = LaunchLinkState.Working()
        scope.launch {
            try {
                run(target)
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                fail(ERROR_UNREACHABLE)
            } catch (e: DeviceConfigurationRefused) {
                fail(ERROR_UNSENT)
            } catch (e: SetupCodeTooManyAttempts) {
                // Say how long to wait before trying again.
                fail(SetupCodeErrors.tooMany(e.retryAfterSec))
            } catch (e: Exception) {
                // A blank or missing message falls back to the generic failure code.
                fail(e.message?.takeIf { it.isNotBlank() } ?: ERROR_FAILED)
            }
        }
    }

    private suspend fun run(target: LaunchLinkParse.Ok) {
        val provisioned = withContext(Dispatchers.IO) { store.isProvisioned() }
        val status = withContext(Dispatchers.IO) { store.tenantStatus() }
        // Checked before anything else, so a disallowed tenant status never reaches the network.
        if (!mayLaunchOver(provisioned, status))
            return fail(ERROR_NOT_DEMO)

        // Refuse before provisioning when the link's hints name a different
        // tenant/device than the paired identity and the switch is blocked.
        if (provisioned && withContext(Dispatchers.IO) {
                launchHintsSwitchDevice(store.credentials(), target.tenantHint, target.deviceHint)
            } == true) {
            switchBlocker()?.let { return fail(it) }
        }

        val result = client.provision(target.baseUrl, target.code)

        // The rig names the station roles it accepts; a link for another mode
        // fails here, carrying the mode that was handed out for the message.
        if (result.terminalMode !in acceptedModes)
            return fail(ERROR_WRONG_MODE, result.terminalMode)

        // A non-blank language riding the link is kept on the saved result.
        val answer = result.launch?.lang?.takeIf { it.isNotBlank() }
            ?.let { result.copy(language = it) } ?: result

        // Compared against the saved result. A re-link of the same identity skips both the reset
        // and the seed.
        val sameDevice = withContext(Dispatchers.IO) {
            isSameProvisionedDevice(store.credentials(), answer)
        }
        if (!sameDevice && provisioned) {
            // Switching a provisioned device to another identity needs a wipe;
            // make sure nothing blocks it first.
            switchBlocker()?.let { return fail(it) }
        }

        withContext(Dispatchers.IO) {
            // This line only wipes when switching identity. Reaching here on that path means
            // switchBlocker() returned null, so wipeLocalData is non-null and the wipe really
            // runs.
            if (!sameDevice && provisioned) store.reset { wipeLocalData?.invoke() }
            store.completeSetupCodeProvisioning(answer)
            store.saveLaunch(answer.launch, answer.tenantStatus)
            // Hand over the language the partner linked with, if any.
            val language = result.launch?.lang?.takeIf { it.isNotBlank() }
            // Called on the IO dispatcher, only after the handout and launch data are saved.
            if (language != null) adoptLanguage(language)
        }

        // Seed before the relaunch, so the app restarts onto rendered data. A
        // seed failure is swallowed, not surfaced: the device is already
        // provisioned, and the relaunch runs either way.
        if (!sameDevice) {
            // Progress updates keep the state as Working, so accept() keeps ignoring taps while
            // seeding. runCatching drops any seed error, and the relaunch still follows.
            runCatching { seed(answer) { progress -> _state.value = LaunchLinkState.Working(progress) } }
        }

        relaunch()
    }

    /**
     * The one reason a fresh recovery link may not proceed while something is
     * already provisioned, or `null` when the switch is clear to run. Shared
     * by the pre-provision check and the post-resolve check so the two arrive
     * at the same wording for the same reason.
     */
    private suspend fun switchBlocker(): String? = withContext(Dispatchers.IO) {
        when {
            // The checks run in order, so a rig without a wipe reports needs-reset even when a
            // till is also open.
            wipeLocalData == null -> ERROR_NEEDS_RESET
            store.configurationChangeRefused() -> ERROR_UNSENT
            hasOpenTill() -> ERROR_TILL_OPEN
            else -> null
        }
    }

    // wrongMode stays empty except for the wrong-mode failure, which carries the handed-out mode.
    private fun fail(reason: String, wrongMode: String = "") {
        _state.value = LaunchLinkState.Failed(reason, wrongMode)
    }

    companion object {
        const val ERROR_BAD_LINK = "bad-link"
        const val ERROR_UNREACHABLE = "unreachable"
        const val ERROR_INSECURE = "insecure"
        const val ERROR_WRONG_MODE = "wrong-mode"
        const val ERROR_NEEDS_RESET = "needs-reset"
        const val ERROR_NOT_DEMO = "not-demo"
        const val ERROR_TILL_OPEN = "till-open"
        const val ERROR_UNSENT = "unsent"
        const val ERROR_FAILED = "failed"
    }
}
