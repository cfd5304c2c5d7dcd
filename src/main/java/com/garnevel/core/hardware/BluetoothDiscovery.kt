package com.garnevel.core.hardware

/** Runs [cancel], swallowing anything it throws. */
internal fun cancelDiscoveryQuietly(cancel: () -> Unit) {
    // Any exception is caught and discarded, and the caller gets no result.
    runCatching { cancel() }
}
