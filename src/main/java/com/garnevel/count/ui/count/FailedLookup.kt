package com.garnevel.count.ui.count

/**
 * A scan whose lookup failed (network or server trouble): the [code] to retry and the [reason]
 * the lookup gave.
 */
data class FailedLookup(
    val code: String,
    val reason: String,
)
