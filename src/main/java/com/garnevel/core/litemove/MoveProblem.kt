/*
 * Fixed set of problem kinds. MoveState holds at most one at a time.
 */
package com.garnevel.core.litemove

enum class MoveProblem {
    PendingSales,
    SalesUnavailable,
    InvalidPin,
    OwnerPin,
    Connection,
    Service,
    StoreUnavailable,
    CodeExpired,
}
