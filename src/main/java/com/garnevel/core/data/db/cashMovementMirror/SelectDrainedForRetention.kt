/*
 * Row of a three-column CashMovementMirror read: the movement id, its till and the MovementTs
 * text.
 */
package com.garnevel.core.data.db.cashMovementMirror

public data class SelectDrainedForRetention(
    public val cashMovementId: String,
    public val salesTillId: String,
    public val movementTs: String,
)
