/*
 * Kinds of work in progress. MoveState.work is null when none is running.
 */
package com.garnevel.core.litemove

enum class MoveWork {
    CheckingSales,
    SendingSales,
    CreatingCode,
    Opening,
}
