/*
 * Compares pending actions by their answeredAt value.
 */
package com.garnevel.shelf.ui

import com.garnevel.shelf.queue.PendingAction

import kotlin.comparisons.compareValues

/** Newest first. */
class SyncAnsweredAtDescending : Comparator<PendingAction> {
    /**
     * The arguments reach compareValues swapped, so larger answeredAt values sort first.
     */
    override fun compare(a: PendingAction, b: PendingAction): Int = compareValues(b.answeredAt, a.answeredAt)
}
