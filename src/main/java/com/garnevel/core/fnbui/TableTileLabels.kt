package com.garnevel.core.fnbui

/** Chip labels, injected at the call site. */
data class TableTileLabels(
    val state: (TableTileState) -> String,
    /** Label for a count of items not yet sent. */
    val notSent: (Int) -> String,
    /** Label for an elapsed number of minutes. */
    val minutes: (Long) -> String,
)
