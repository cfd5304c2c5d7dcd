/*
 * Keeps pending actions in memory as JSON strings keyed by action key, so saving a key again
 * replaces its row.
 */
package com.garnevel.shelf.queue

import java.util.LinkedHashMap

class InMemoryActionStore : ActionStore {
    private val rows = LinkedHashMap<String, String>()

    /**
     * Rows that pendingActionFromJson maps to null are skipped, and the rest come back in
     * first-insertion order.
     */
    override fun load(): List<PendingAction> = synchronized(rows) { rows.values.mapNotNull(::pendingActionFromJson) }
    override fun save(action: PendingAction) {
        synchronized(rows) { rows[action.key] = action.toJson() }
    }

    override fun delete(key: String) {
        synchronized(rows) { rows.remove(key) }
    }
}
