package com.garnevel.core.liteui

/**
 * Pure sync-pill state mapping: offline beats pending beats synced. An unreachable network
 * always reads Offline, never Synced.
 */
object LiteSync {
    /** Poll interval in milliseconds. */
    const val POLL_MS = 3_000L

    fun stateOf(online: Boolean, pending: Long?): LiteSyncState = when {
        // An unknown (null) pending count counts as zero, so while online it reads Synced.
        !online -> LiteSyncState.Offline
        (pending ?: 0L) > 0L -> LiteSyncState.Waiting
        else -> LiteSyncState.Synced
    }
}
