package com.garnevel.core.model

/** A pass-through supplier account and what is still missing for it at closing. */
data class PassThroughClosingBlocker(
    val account: PassThroughClosingAccount,
    /** True when a closing balance is still needed. */
    val needsBalance: Boolean,
    /** True when a photo is still needed. */
    val needsPhoto: Boolean
)
