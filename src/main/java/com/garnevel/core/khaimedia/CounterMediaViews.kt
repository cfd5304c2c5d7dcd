package com.garnevel.core.khaimedia

// Runs a counter-proof block action.
suspend fun runCounterProofBlock(block: suspend () -> Unit) {
    // Runs the block inline, so its exceptions and cancellation reach the caller unchanged.
    block()
}
