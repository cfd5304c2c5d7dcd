/*
 * Immutable snapshot of the move state. Its computed properties derive counts and step flags from
 * the stored fields.
 */
package com.garnevel.core.litemove

data class MoveState(
    val pending: Int? = null,
    val total: Int = 0,
    val work: MoveWork? = null,
    val problem: MoveProblem? = null,
    val moveCode: MoveCode? = null,
    val destination: MoveDestination? = null,
) {
    /**
     * A null pending count means nothing is counted as sent. Total 10 with pending 3 gives 7, and
     * pending 12 clamps to 0.
     */
    val sent: Int
        get() = (total - (pending ?: total)).coerceAtLeast(0)

    val ownerVerified: Boolean
        get() = moveCode != null

    /**
     * True only when pending is exactly 0 (not null) and no move code is held yet.
     */
    val pinStepActive: Boolean
        get() = pending == 0 && !ownerVerified

    /**
     * A retry is offered only when no work is running and the problem is one of the two sales
     * problems.
     */
    val canRetrySales: Boolean
        get() = work == null &&
            (problem == MoveProblem.PendingSales || problem == MoveProblem.SalesUnavailable)
}
