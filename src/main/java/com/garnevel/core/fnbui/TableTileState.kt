package com.garnevel.core.fnbui

/**
 * A table tile's visual state.
 */
enum class TableTileState {
    Free,
    Reserved,
    Seated,
    Ordered,
    Served,
    Bill,
    Clearing,
    Off,
}
