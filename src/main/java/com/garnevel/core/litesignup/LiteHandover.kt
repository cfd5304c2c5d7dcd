package com.garnevel.core.litesignup

/**
 * What a finished Lite sign-up hands to the merchant POS.
 */
data class LiteHandover(
    /** The chosen shop kind, if any. */
    val kind: LiteKind?,
    /** Terminal mode string for the POS. */
    val terminalMode: String,
    /** The owner's PIN, if one was set. */
    val ownerPin: String?,
    /** Account number, if known. */
    val accountNo: String?,
    val fromSetupCode: Boolean,
)
