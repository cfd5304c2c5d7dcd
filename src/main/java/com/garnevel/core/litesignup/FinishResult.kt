package com.garnevel.core.litesignup

/** Everything needed after Finish succeeds. */
data class FinishResult(
    /** The setup code. */
    val setupCode: String,
    /** Provisioning URL, if one was built. */
    val provisionUrl: String?,
)
