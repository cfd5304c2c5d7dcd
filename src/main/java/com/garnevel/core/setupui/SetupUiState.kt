package com.garnevel.core.setupui

import com.garnevel.core.provisioning.ProvisionPreview
import com.garnevel.core.provisioning.ProvisionResult

/**
 * Defaults are the launch state: Scan stage, nothing busy, no preview. Empty strings stand for
 * "nothing to show" in status, error, progress and provisionUrl, so those fields are never null.
 */
data class SetupUiState(
    val stage: SetupStage = SetupStage.Scan,
    val provisionUrl: String = "",
    val busy: Boolean = false,
    val retryPending: Boolean = false,
    val networkRetryAvailable: Boolean = false,
    val localCompletionPending: Boolean = false,
    /** True once redeem has been started for this code. */
    val redeemStarted: Boolean = false,
    /** Status line. */
    val status: String = "",
    /** Error message. */
    val error: String = "",
    val preview: ProvisionResult? = null,
    /** Preview shown in the preview body. */
    val displayPreview: ProvisionPreview? = null,
    val progress: String = "",
    /** Whether provisioning has completed. */
    val provisioned: Boolean = false,
    /**
     * An acquired code names a different mode than this app — (installed mode, code mode);
     * null otherwise.
     */
    val wrongMode: Pair<String, String>? = null,
    /** The refusal reason for the current code; null otherwise. */
    val refusedMode: String? = null,
)
