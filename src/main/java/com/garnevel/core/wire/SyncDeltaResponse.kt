/*
 * Holds the decoded per-entity deltas plus the server's timestamp string.
 */
package com.garnevel.core.wire

data class SyncDeltaResponse(
    val entities: Map<String, SyncEntityDelta>,
    val serverTimestamp: String,
)
