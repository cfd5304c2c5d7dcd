package com.garnevel.core.posui.counter

/** Pure swipe-to-remove helpers for the POS cart.
 *  The single commit point is [removeWithUndo]: the item (and any add-ons that
 *  travel with it) leaves the cart immediately, and the returned [CartUndoEntry]
 *  carries original indices so an Undo restores the exact order. */
object CartSwipeHelpers {

    /**
     * Remove [isTarget] items from [cart]. Items matched by [isAddOnOfTarget]
     * travel with it into the undo entry so Undo restores the
     * whole line. Returns the compacted cart and the removed items as an undo
     * entry, or the cart unchanged (entry null) when nothing matched.
     */
    fun <T> removeWithUndo(
        cart: List<T>,
        isTarget: (T) -> Boolean,
        isAddOnOfTarget: (T) -> Boolean = { false },
        labelOf: (T) -> String,
        token: Long = System.nanoTime(),
    ): Pair<List<T>, CartUndoEntry<T>?> {
        val kept = ArrayList<T>()
        val removed = ArrayList<Pair<Int, T>>()
        var label = ""
        cart.forEachIndexed { i, item ->
            val target = isTarget(item)
            if (target || isAddOnOfTarget(item)) {
                removed += i to item
                // Only the first target's label is kept, even when several items match isTarget.
                if (target && label.isEmpty()) label = labelOf(item)
            } else {
                kept += item
            }
        }
        // Returns the original list instance; a null entry is the only signal that nothing was
        // removed.
        if (removed.isEmpty()) return cart to null
        // Falls back to the first removed item when only add-ons matched or labelOf gave an empty
        // label.
        val arrayLabel = label.ifEmpty { labelOf(removed.first().second) }
        return kept to CartUndoEntry(removed = removed, label = arrayLabel, token = token)
    }

    /** Splice the removed items back at their original indices (clamped) — the
     *  inverse of [removeWithUndo]. Reinserting ascending keeps each at its slot. */
    fun <T> restoreRemoved(cart: List<T>, entry: CartUndoEntry<T>): List<T> {
        val out = cart.toMutableList()
        // Ascending order makes each insert shift only later slots. Removing indices 1 and 3 from
        // [a,b,c,d,e] leaves [a,c,e]; inserting b at 1, then d at 3, restores it. Clamping covers
        // a cart that shrank since removal.
        entry.removed.sortedBy { it.first }.forEach { (index, item) ->
            out.add(index.coerceIn(0, out.size), item)
        }
        return out
    }

    /** How long an undo stays available, in milliseconds. */
    const val UNDO_TIMEOUT_MS: Long = 5_000
}
