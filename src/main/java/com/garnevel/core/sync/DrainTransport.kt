package com.garnevel.core.sync

/** Send seam: submits one drain batch and returns its outcome. */
interface DrainTransport {
    /**
     * A status of 0 in the outcome means no response arrived.
     */
    suspend fun drain(batch: ByteArray): DrainOutcome
}
