package com.garnevel.count.domain

import com.garnevel.core.provisioning.SecureStore

/**
 * Running tally of the counts the drain reported as superseded (the back office already held a
 * submitted count for them), kept in the [SecureStore] so the warning survives an app restart
 * until it is dismissed.
 */
class SupersededCountStore(private val store: SecureStore) {

    /** The tally; a missing or unreadable value reads as 0. */
    fun current(): Int = store.get(KEY)?.toIntOrNull() ?: 0

    /** Adds [count] to the tally. */
    @Synchronized
    fun add(count: Int) {
        store.put(KEY, (current() + count).toString())
    }

    /** Drops the tally once the warning has been dismissed. */
    @Synchronized
    fun clear() = store.put(KEY, null)

    private companion object {
        const val KEY = "superseded-counts"
    }
}
