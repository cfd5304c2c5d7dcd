package com.garnevel.shelf.queue

/** Persistence for pending actions, keyed by [PendingAction.key]. */
interface ActionStore {
    fun load(): List<PendingAction>
    fun save(action: PendingAction)
    fun delete(key: String)
}
