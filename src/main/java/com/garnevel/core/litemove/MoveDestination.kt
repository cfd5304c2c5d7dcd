/*
 * Two possible destinations. MoveState keeps one as a nullable field.
 */
package com.garnevel.core.litemove

enum class MoveDestination {
    App,
    Store,
}
