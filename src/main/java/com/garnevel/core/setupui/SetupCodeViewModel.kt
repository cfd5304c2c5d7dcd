/*
 * Drives a setup-code wizard from typed or scanned text to a saved provisioning identity, and
 * publishes every step as a SetupUiState through a StateFlow. connect() resolves the text to a
 * target. It either fetches preview metadata, shown as displayPreview, or redeems the code at
 * once, stored as preview. confirm() then redeems if only metadata is held, saves the result on
 * the IO dispatcher and runs onConfirmed for the completion text. In the Full tier, a generation
 * counter marks the newest request so that superseded coroutines cannot touch the state, a retry
 * deadline enforces cool-down, and networkPhase adds a slow-network hint, a timeout and the
 * retryNetwork restart. Every failure passes through fail(), which maps exception types to error
 * keys and decides whether confirm stays retryable.
 */
package com.garnevel.core.setupui

import com.garnevel.core.designsystem.components.SetupCodeFormat
import com.garnevel.core.provisioning.AppTier
import com.garnevel.core.provisioning.FullSetupCodeRejected
import com.garnevel.core.provisioning.FullSetupPlanRefused
import com.garnevel.core.provisioning.ProvisionAttemptPersistenceFailed
import com.garnevel.core.provisioning.ProvisionCounterTypeMismatch
import com.garnevel.core.provisioning.ProvisionPreview
import com.garnevel.core.provisioning.ProvisionRedeemBusy
import com.garnevel.core.provisioning.ProvisionRefusalCode
import com.garnevel.core.provisioning.ProvisionRefused
import com.garnevel.core.provisioning.ProvisionResult
import com.garnevel.core.provisioning.ProvisionStillPending
import com.garnevel.core.provisioning.ProvisioningClient
import com.garnevel.core.provisioning.ProvisioningStore
import com.garnevel.core.provisioning.SetupCodeTooManyAttempts
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The setup-code wizard's state machine. The accepted terminal modes and the default server URL
 * differ per app, so both are constructor parameters. A code is parsed, previewed or redeemed,
 * checked against the accepted modes, and after confirmation saved through
 * [ProvisioningStore.completeSetupCodeProvisioning].
 */
class SetupCodeViewModel(
    private val scope: CoroutineScope,
    private val client: ProvisioningClient,
    private val store: ProvisioningStore,
    /** Server used when the code names no host. */
    private val defaultServerUrl: String,
    /** The terminal mode(s) this app accepts; must not be empty. */
    private val acceptedModes: Set<String>,
    /** Runs before a setup code is previewed or redeemed. */
    private val beforeRedeem: () -> Unit = {},
    /** Optional redeem override; its callback reports a slow network. */
    private val redeem: (suspend (String, String, () -> Unit) -> ProvisionResult)? = null,
    private val previewMetadata: (suspend (String, String) -> ProvisionPreview)? = null,
    private val redeemConfirmed: (suspend (String, String, String, () -> Unit) -> ProvisionResult)? = null,
    private val now: () -> Long = System::currentTimeMillis,
    /** Enables the Full-tier watchdog and timeout around network phases. */
    private val networkRecovery: Boolean = false,
    /** Runs after the result is saved; returns the completion text and may update it meanwhile. */
    private val onConfirmed: suspend (ProvisionResult, setCompletion: (String) -> Unit) -> String,
) {
    // All wizard state lives here and is changed only through value or update, so observers of
    // state always see whole snapshots.
    private val _state = MutableStateFlow(SetupUiState())
    val state: StateFlow<SetupUiState> = _state.asStateFlow()
    // Last job launched by connect or confirm; retryNetwork cancels it, while its own launcher job
    // is not stored here.
    private var operation: Job? = null
    // Bumped only in the Full tier. Elsewhere it stays 0, so current() is always true there.
    private var generation = 0L
    // Value of now() before which the Full tier refuses a new network redeem; set only by fail on
    // SetupCodeTooManyAttempts and never reset by onAppear or back.
    private var retryAt = 0L
    // Set while a replacement request waits for the old job to stop, so repeated retry taps start
    // only one replacement.
    private var replacingNetwork = false
    // Target fixed by connectTarget or by the last connect, reused by confirm instead of reparsing
    // the field; cleared on field edits, back and onAppear.
    private var targetOverride: ProvisioningTarget? = null
    // When true, connect skips the preview call, redeems directly and then calls confirm itself.
    private var autoConfirmTarget = false

    init {
        // Construction fails with IllegalArgumentException, since an empty set would reject every
        // terminal mode.
        require(acceptedModes.isNotEmpty()) { "acceptedModes must name at least one PosTerminalMode" }
    }

    // Takes a token for a new request: a fresh number in Full, and the unchanged 0 in other tiers.
    private fun requestGeneration(): Long {
        if (client.appTier == AppTier.Full) generation += 1
        return generation
    }

    // Example: connect takes token 3, then back() raises generation to 4, so request 3's late
    // result fails this check and is dropped.
    private fun current(request: Long) =
        client.appTier != AppTier.Full || request == generation

    // Returns true to make the caller abort. The remaining seconds are rounded up, so 1500 ms left
    // gives (1500 + 999) / 1000 = 2.
    private fun coolingDown(): Boolean {
        if (client.appTier != AppTier.Full || now() >= retryAt) return false
        _state.update {
            it.copy(
                networkSlow = false,
                error = SetupCodeErrors.tooMany(((retryAt - now()) + 999L).div(1000L).toInt())
            )
        }
        return true
    }

    // Resets the whole state and orphans any running Full request by bumping generation, without
    // cancelling its job.
    fun onAppear() {
        if (client.appTier == AppTier.Full) generation += 1
        targetOverride = null
        autoConfirmTarget = false
        _state.value = SetupUiState()
    }

    fun onUrlChange(value: String) {
        // In Full, edits are ignored while busy. Elsewhere the field changes but the running
        // request's result still applies.
        if (client.appTier == AppTier.Full && _state.value.busy) return
        if (client.appTier == AppTier.Full) generation += 1
        targetOverride = null
        autoConfirmTarget = false
        _state.update {
            it.copy(
                provisionUrl = SetupCodeFormat.fieldValue(value),
                networkSlow = false,
                canRetryConfirm = false,
                error = "",
                modeMismatch = null
            )
        }
    }

    /** Takes a scanned code and connects at once. */
    fun onScanned(value: String) {
        // A scan during a running request is dropped instead of queued.
        if (_state.value.busy) return
        // In Full, a scan is only taken while the wizard is on the scan stage.
        if (client.appTier == AppTier.Full && _state.value.stage != SetupStage.Scan) return
        // onUrlChange clears targetOverride first, so connect parses the scanned text itself.
        onUrlChange(value)
        connect()
    }

    fun connectTarget(
        raw: String,
        target: ProvisioningTarget,
        autoConfirm: Boolean = false,
    ) {
        // The given target is used as is instead of being parsed from raw; only the field text is
        // normalised.
        if (_state.value.busy) return
        val provenTarget = SetupCodeFormat.fieldValue(raw)
        _state.update { it.copy(provisionUrl = provenTarget) }
        targetOverride = target
        autoConfirmTarget = autoConfirm
        connect()
    }

    // Consumes the one-shot provisioned flag that start() raises.
    fun onProvisionedHandled() {
        _state.update { it.copy(provisioned = false) }
    }

    fun back() {
        // Invalidates any running Full request. In other tiers the request keeps running and may
        // still update the state.
        if (client.appTier == AppTier.Full) generation += 1
        targetOverride = null
        autoConfirmTarget = false
        _state.update {
            it.copy(
                // In Full the dropped request never clears busy itself, so it is released here.
                busy = if (client.appTier == AppTier.Full) false else it.busy,
                stage = SetupStage.Scan,
                networkSlow = false,
                canRetryConfirm = false,
                error = "",
                preview = null,
                displayPreview = null,
            )
        }
    }

    fun connect() {
        val before = _state.value
        // Pressing connect while busy acts as a network retry, which does nothing unless
        // networkPhase has offered one.
        if (before.busy) {
            retryNetwork()
            return
        }
        // Once a redeem has started and a preview is held in Full, connect continues with confirm
        // instead of redeeming the code again.
        if (client.appTier == AppTier.Full &&
            before.redeemStarted && (before.preview != null || before.displayPreview != null)
        ) {
            confirm()
            return
        }
        if (coolingDown()) return
        val target = targetOverride
            ?: ProvisioningLink.parse(before.provisionUrl, defaultServerUrl)
        // The text must be a link or a submittable short code; a parsed target alone is not
        // enough.
        val allowShortCode = SetupCodeFormat.looksLikeLink(before.provisionUrl) ||
            SetupCodeFormat.isSubmittable(before.provisionUrl)
        if (target == null || !allowShortCode) {
            _state.update { it.copy(networkSlow = false, error = "no-code") }
            return
        }
        // In Full, a bare provision link is refused before any network call.
        if (client.appTier == AppTier.Full &&
            ProvisioningLink.isBareProvisionLink(before.provisionUrl)
        ) {
            _state.update { it.copy(networkSlow = false, error = ERROR_LITE_LINK) }
            return
        }
        // Remembered so that confirm and retryNetwork use the same target.
        targetOverride = target
        // The token is taken before launch, so every update from this coroutine is checked against
        // it.
        val request = requestGeneration()
        _state.update {
            it.copy(
                busy = true,
                status = STATUS_CHECKING,
                error = "",
                modeMismatch = null
            )
        }
        operation = scope.launch {
            try {
                beforeRedeem()
                // networkPhase(false) turns a timeout into an IOException. Without a
                // previewMetadata function, preview is null and the code is redeemed at once.
                val preview = if (autoConfirmTarget) null else networkPhase(request, false) {
                    previewMetadata?.invoke(target.baseUrl, target.setupCode)
                }
                if (!current(request)) return@launch
                if (preview != null) {
                    // Thrown into the catch below, so fail reports the refusal; fromConfirm is
                    // false there, so it is never treated as a changed preview.
                    if (preview.terminalMode !in acceptedModes) {
                        throw ProvisionRefused(
                            ProvisionRefusalCode.NotAFullCounter,
                            "",
                            409,
                            preview.terminalMode,
                        )
                    }
                    // Only metadata is held here; the code is not redeemed yet, so confirm must
                    // still redeem it.
                    _state.update {
                        it.copy(
                            busy = false,
                            stage = SetupStage.Preview,
                            networkSlow = false,
                            status = "",
                            preview = null,
                            displayPreview = preview,
                        )
                    }
                    return@launch
                }
                // confirmed = true, so a timeout here becomes ProvisionStillPending, since the
                // redeem may already have succeeded on the server.
                val result = networkPhase(request, true) {
                    val redeemer = redeem
                    if (redeemer == null) {
                        client.provision(target.baseUrl, target.setupCode)
                    } else {
                        // The slow-network callback is ignored once the request is superseded.
                        redeemer(target.baseUrl, target.setupCode) {
                            if (current(request)) _state.update { it.copy(networkSlow = true) }
                        }
                    }
                }
                if (!current(request)) return@launch
                // Handled in place rather than thrown. Example: mode "X" with accepted {"A", "B"}
                // stores modeMismatch ("X", "A/B").
                if (result.terminalMode !in acceptedModes) {
                    _state.update {
                        it.copy(
                            busy = false,
                            stage = SetupStage.Scan,
                            networkSlow = false,
                            status = "",
                            error = if (client.appTier == AppTier.Full) {
                                SetupCodeErrors.refused(ProvisionRefusalCode.NotAFullCounter)
                            } else {
                                "wrong-mode"
                            },
                            preview = null,
                            modeMismatch = result.terminalMode to acceptedModes.joinToString("/"),
                        )
                    }
                    return@launch
                }
                // The redeemed result is held in preview, so a later confirm saves it without
                // another network call.
                _state.update {
                    it.copy(
                        busy = false,
                        stage = SetupStage.Preview,
                        networkSlow = false,
                        status = "",
                        preview = result,
                        displayPreview = null,
                    )
                }
                // busy is already false and preview is set, so confirm goes straight to saving.
                if (autoConfirmTarget) confirm()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled job ends quietly instead of
                // reaching fail.
                throw e
            } catch (e: Exception) {
                // A failure from a superseded request is dropped.
                if (current(request)) fail(e)
            }
        }
    }

    /** Redeems the code (or reuses the redeemed result), saves it, then reports completion. */
    fun confirm() {
        val before = _state.value
        // As in connect, a confirm tap while busy only triggers a retry.
        if (before.busy) {
            retryNetwork()
            return
        }
        val preview = before.preview
        val displayPreview = before.displayPreview
        if (preview == null && displayPreview == null) return
        // Cool-down matters only when a network redeem is still needed; an already redeemed result
        // can always be saved.
        if (preview == null && coolingDown()) return
        val target = targetOverride
            ?: ProvisioningLink.parse(before.provisionUrl, defaultServerUrl)
        if (preview == null && target == null) {
            _state.update { it.copy(stage = SetupStage.Scan, error = "no-code") }
            return
        }
        val request = requestGeneration()
        // canRetryConfirm is raised while settling up; fail decides whether it stays set.
        _state.update {
            it.copy(
                busy = true,
                stage = SetupStage.SettingUp,
                canRetryConfirm = true,
                error = "",
                completion = "",
            )
        }
        operation = scope.launch {
            // A redeemed preview is reused. Otherwise the first available redeemer runs:
            // redeemConfirmed with the mode shown in the preview, then redeem, then
            // client.provision.
            val verified = preview ?: try {
                beforeRedeem()
                networkPhase(request, true) {
                    redeemConfirmed?.invoke(
                        target!!.baseUrl,
                        target.setupCode,
                        displayPreview!!.terminalMode,
                    ) { if (current(request)) _state.update { it.copy(networkSlow = true) } }
                        ?: redeem?.invoke(target!!.baseUrl, target.setupCode) {
                            if (current(request)) _state.update { it.copy(networkSlow = true) }
                        }
                        ?: client.provision(target!!.baseUrl, target.setupCode)
                }.also { fresh ->
                    if (!current(request)) return@launch
                    if (fresh.terminalMode !in acceptedModes) {
                        throw ProvisionRefused(
                            ProvisionRefusalCode.NotAFullCounter,
                            "",
                            409,
                            fresh.terminalMode,
                        )
                    }
                    // Any difference in mode, shop, branch or device name between what was shown
                    // and what was redeemed counts as a change.
                    val terminalChanged = displayPreview != null && (
                        fresh.terminalMode != displayPreview.terminalMode ||
                            fresh.organizationName != displayPreview.shopName ||
                            fresh.storeName != displayPreview.branchName ||
                            fresh.deviceName != displayPreview.deviceName
                        )
                    // The fresh result replaces the metadata, so after a changed-preview stop the
                    // next confirm saves it without redeeming again.
                    _state.update { it.copy(networkSlow = false, preview = fresh, displayPreview = null) }
                    if (terminalChanged) {
                        _state.update { it.copy(busy = false, stage = SetupStage.Preview, error = ERROR_PREVIEW_CHANGED) }
                        return@launch
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // fromConfirm lets fail keep the preview for retryable errors and detect a changed
                // terminal mode.
                if (current(request)) fail(e, true)
                return@launch
            }

            try {
                // The save runs off the caller's dispatcher and must finish before onConfirmed
                // runs.
                withContext(Dispatchers.IO) {
                    store.completeSetupCodeProvisioning(verified)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // In Full the redeemed result is kept, so a later confirm can retry the save
                // without redeeming again.
                if (current(request)) {
                    _state.update {
                        it.copy(
                            busy = false,
                            stage = SetupStage.Scan,
                            networkSlow = false,
                            error = ERROR_SAVE_FAILED,
                            // Only Full keeps the redeemed result.
                            preview = if (client.appTier == AppTier.Full) verified else null
                        )
                    }
                }
                return@launch
            }

            val copy = try {
                // The callback lets onConfirmed show interim text, and only for the current
                // request.
                onConfirmed(verified) { message ->
                    if (current(request)) _state.update { it.copy(completion = message) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The identity is already saved; a failure here only blanks the completion text.
                ""
            }
            // Reached only after a successful save, whether or not onConfirmed threw.
            if (current(request)) {
                _state.update {
                    it.copy(busy = false, stage = SetupStage.Complete, networkSlow = false, completion = copy)
                }
            }
        }
    }

    // Without networkRecovery, or outside Full, block runs with no timeout. Otherwise, a reply
    // after 3 s has set networkSlow and networkRetryAvailable at 1 s and clears them on return.
    // With no reply, the call is aborted at 10 s.
    private suspend fun <T> networkPhase(
        request: Long,
        confirmed: Boolean,
        block: suspend () -> T,
    ): T {
        if (!networkRecovery || client.appTier != AppTier.Full) return block()
        // coroutineScope keeps the watcher a child of this call, so it cannot outlive the phase.
        return coroutineScope {
            val slow = launch {
                delay(NETWORK_RETRY_AFTER_MS)
                if (current(request)) {
                    _state.update {
                        it.copy(networkSlow = true, networkRetryAvailable = true)
                    }
                }
            }
            try {
                withTimeout(NETWORK_DEADLINE_MS) { block() }
            } catch (error: TimeoutCancellationException) {
                // A timed-out redeem has an unknown outcome and becomes ProvisionStillPending. A
                // timed-out preview is a plain IOException that fail reports as unreachable.
                throw if (confirmed) ProvisionStillPending(error) else IOException("setup-preview-timeout", error)
            } finally {
                // Cancelled first so that the watcher cannot set the slow flags after they are
                // cleared.
                slow.cancel()
                if (current(request)) {
                    _state.update { it.copy(networkSlow = false, networkRetryAvailable = false) }
                }
            }
        }
    }

    // Cancels the running operation, waits for it to finish, and starts a fresh connect when no
    // newer request has started meanwhile.
    private fun retryNetwork() {
        val before = _state.value
        // Allowed only after networkPhase has offered a retry, and only one replacement at a time.
        if (!before.networkRetryAvailable || replacingNetwork) return
        replacingNetwork = true
        val previous = operation
        // The new token makes the old job's late updates fail current() even before it finishes
        // cancelling.
        val request = requestGeneration()
        _state.update { it.copy(networkSlow = false, networkRetryAvailable = false) }
        scope.launch {
            try {
                // Waits until the old job, including its finally blocks, has fully stopped.
                previous?.cancelAndJoin()
                if (current(request)) {
                    // Release the old busy flag so connect() can start the replacement request.
                    _state.update { it.copy(busy = false) }
                    // connect reads the state afresh, so it decides again between preview, redeem
                    // and confirm.
                    connect()
                }
            } finally {
                // Cleared even when this launcher is cancelled, so retries never stay blocked.
                replacingNetwork = false
            }
        }
    }

    fun start() {
        // One-shot signal that the caller clears with onProvisionedHandled.
        _state.update { it.copy(provisioned = true) }
    }

    private fun fail(failure: Exception, fromConfirm: Boolean = false) {
        val recordUnknown = failure is ProvisionStillPending
        // Cases are checked top to bottom and the first match wins, so ProvisionStillPending is
        // matched before the generic IOException case.
        val message = when {
            recordUnknown -> ERROR_RETRY_PENDING
            failure is ProvisionRedeemBusy -> ERROR_IN_PROGRESS
            failure is ProvisionAttemptPersistenceFailed -> ERROR_SAVE_FAILED
            failure is FullSetupCodeRejected -> ERROR_CODE_REJECTED
            failure is FullSetupPlanRefused -> ERROR_PLAN
            // The exception's own message is shown, with ERROR_FAILED when it has none.
            failure is ProvisionCounterTypeMismatch -> failure.message ?: ERROR_FAILED
            failure is ProvisionRefused -> {
                // During confirm, a refusal naming a mode that this app accepts but that differs
                // from the shown preview is reported as a changed preview.
                if (
                    fromConfirm &&
                    failure.code == ProvisionRefusalCode.NotAFullCounter &&
                    failure.terminalMode in acceptedModes &&
                    failure.terminalMode != _state.value.displayPreview?.terminalMode
                ) {
                    ERROR_PREVIEW_CHANGED
                } else {
                    SetupCodeErrors.refused(failure.code)
                }
            }
            failure is SetupCodeTooManyAttempts -> {
                if (client.appTier == AppTier.Full) {
                    // Example: retryAfterSec 30 sets retryAt to now + 30000, and coolingDown
                    // blocks attempts until then.
                    retryAt = now() + failure.retryAfterSec * 1_000L
                }
                SetupCodeErrors.tooMany(failure.retryAfterSec)
            }
            failure is IOException -> ERROR_UNREACHABLE
            // Full never shows a raw exception message; other tiers fall back to it.
            client.appTier == AppTier.Full -> ERROR_FAILED
            else -> failure.message ?: ERROR_FAILED
        }
        // Only confirm failures that leave the redeem retryable keep the shown preview and the
        // confirm retry option.
        val returnToPreview = fromConfirm && (
            recordUnknown ||
                failure is IOException ||
                failure is ProvisionAttemptPersistenceFailed ||
                failure is SetupCodeTooManyAttempts ||
                failure is ProvisionRedeemBusy
            )
        _state.update {
            it.copy(
                busy = false,
                stage = SetupStage.Scan,
                networkSlow = recordUnknown || client.appTier == AppTier.Full && failure is IOException,
                networkRetryAvailable = false,
                canRetryConfirm = returnToPreview,
                status = "",
                error = message,
                displayPreview = it.displayPreview.takeIf { returnToPreview },
                refusedMode = (failure as? ProvisionRefused)?.terminalMode
            )
        }
    }

    companion object {
        /**
         * Delay before networkPhase offers a retry, and its overall timeout, both in milliseconds.
         */
        const val NETWORK_RETRY_AFTER_MS: Long = 1_000
        const val NETWORK_DEADLINE_MS: Long = 10_000
        /**
         * Status and error keys stored in SetupUiState.
         */
        const val STATUS_CHECKING: String = "checking"
        const val ERROR_NO_CODE: String = "no-code"
        const val ERROR_LITE_LINK: String = "lite-device-link"
        const val ERROR_WRONG_MODE: String = "wrong-mode"
        const val ERROR_PREVIEW_CHANGED: String = "preview-changed"
        const val ERROR_SAVE_FAILED: String = "save-failed"
        const val ERROR_CODE_REJECTED: String = "code-rejected"
        const val ERROR_PLAN: String = "full-plan-required"
        const val ERROR_RETRY_PENDING: String = "retry-pending"
        const val ERROR_IN_PROGRESS: String = "setup-in-progress"
        const val ERROR_FAILED: String = "failed"
        // Used when the request itself fails with an IOException.
        const val ERROR_UNREACHABLE: String = "unreachable"
    }
}
