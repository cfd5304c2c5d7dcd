package com.garnevel.core.liteui

object LiteOnlineSeen {
    /** Key for an order at a given stage. */
    fun key(id: Any, stage: String): String = "$id:$stage"

    /** Count the keys in `needsYou` that have not been seen yet. */
    fun unseen(needsYou: Collection<String>, seen: Collection<String>): Int {
        val known = seen.toHashSet()
        return needsYou.count { it !in known }
    }

    /** Remember keys without duplicating them, keeping at most the last [cap]. */
    fun remember(seen: List<String>, keys: Collection<String>, cap: Int = CAP): List<String> {
        val known = seen.toHashSet()
        // add returns false for keys already known, so repeats within keys are dropped too.
        val fresh = keys.filter { known.add(it) }
        if (fresh.isEmpty()) return seen
        val next = seen + fresh
        // The oldest keys go first: 290 seen plus 20 fresh keeps the last 300.
        return if (next.size > cap) next.takeLast(cap) else next
    }

    const val CAP = 300
}
