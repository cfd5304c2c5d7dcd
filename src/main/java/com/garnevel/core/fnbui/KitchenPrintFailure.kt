package com.garnevel.core.fnbui

/**
 * KitchenChitSink always sets diagnostic to true; station may be empty.
 */
data class KitchenPrintFailure(
    val station: String,
    val reason: String,
    val cause: Throwable? = null,
    val diagnostic: Boolean = false,
)
