package com.garnevel.core.setupui

import com.garnevel.core.provisioning.ProvisionPreview
import com.garnevel.core.provisioning.ProvisionResult

/**
 * Defaults are the launch state: Scan stage, nothing busy, no preview. Empty strings stand for
 * "nothing to show" in status, error, completion and provisionUrl, so those fields are never null.
 */
data class SetupUiState(
    val stage: SetupStage = SetupStage.Scan,
    val provisionUrl: String = "",
    val busy: Boolean = false,
    /** The network call is slow, or its outcome unknown; the code may still be taken. */
    val networkSlow: Boolean = false,
    val networkRetryAvailable: Boolean = false,
    /** A failed confirm left the code possibly valid, so confirming again is offered. */
    val canRetryConfirm: Boolean = false,
    /** True once redeem has been started for this code. */
    val redeemStarted: Boolean = false,
    /** Status line. */
    val status: String = "",
    /** Error message. */
    val error: String = "",
    val preview: ProvisionResult? = null,
    /** Preview shown in the preview body. */
    val displayPreview: ProvisionPreview? = null,
    /** Completion text reported while and after the setup is finished. */
    val completion: String = "",
    /** Whether provisioning has completed. */
    val provisioned: Boolean = false,
    /**
     * An acquired code names a different mode than this app — (code mode, this app's modes);
     * null otherwise.
     */
    val modeMismatch: Pair<String, String>? = null,
    /** The refusal reason for the current code; null otherwise. */
    val refusedMode: String? = null,
)
