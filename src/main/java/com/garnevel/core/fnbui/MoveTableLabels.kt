package com.garnevel.core.fnbui

/**
 * All copy the move-table dialog renders, resolved by the caller.
 */
data class MoveTableLabels(
    val title: (sourceTable: String) -> String,
    /** Disabled-tile reason for an occupied table. */
    val inUse: String,
    /** Disabled-tile reason for a table that is out of service. */
    val outOfService: String,
    /** Warning line shown when the source table is reserved. */
    val reservedWarning: (sourceTable: String) -> String,
    val explainer: (source: String, target: String) -> String,
    val cancel: String,
    val confirm: (target: String) -> String,
    /** Prompt shown while waiting for a target tile to be picked. */
    val pickPrompt: String,
    /** Maps a tile state to its display label. */
    val state: (TableTileState) -> String,
)
