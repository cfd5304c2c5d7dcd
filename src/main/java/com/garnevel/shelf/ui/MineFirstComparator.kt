package com.garnevel.shelf.ui

import com.garnevel.shelf.domain.TaskView

import kotlin.comparisons.compareValues

/** Orders tasks claimed by the current user before the others. */
class MineFirstComparator(private val state: ShelfUiState) : Comparator<TaskView> {
    /**
     * Arguments are swapped because compareValues ranks false before true, so the user's own
     * claims sort first.
     */
    override fun compare(a: TaskView, b: TaskView): Int =
        compareValues(b.task.claimedById == state.me?.employeeId, a.task.claimedById == state.me?.employeeId)
}
