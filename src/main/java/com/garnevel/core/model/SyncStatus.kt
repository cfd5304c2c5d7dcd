package com.garnevel.core.model

/** Sync lifecycle state of an entity. */
enum class SyncStatus(override val cs: Int) : CsEnum {
    /**
     * Each state has an explicit cs code, independent of declaration order.
     */
    Synced(0),
    PendingPush(1),
    PushFailed(2),
    Conflict(3),
}
