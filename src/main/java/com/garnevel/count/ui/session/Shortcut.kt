package com.garnevel.count.ui.session

/** A one-tap date shortcut: its label, whether it is the selected date,
 *  a stable test id, and what picking it does. */
internal data class Shortcut(
    val label: String,
    val selected: Boolean,
    val id: String,
    val onClick: () -> Unit,
)
