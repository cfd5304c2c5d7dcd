package com.garnevel.shelf.ui

import com.garnevel.shelf.queue.PendingAction

// Ordena las acciones pendientes por su fecha de creación.
class PendingActionCreatedAtComparator : Comparator<PendingAction> {
    /**
     * Ascending order: the earliest createdAt comes first, and equal dates compare as 0.
     */
    override fun compare(first: PendingAction, second: PendingAction): Int = compareValues(first.createdAt, second.createdAt)
}
