package com.garnevel.core.fnbui

/**
 * Text for the waiter picker, supplied whole by the caller.
 */
data class WaiterPickerLabels(
    val title: String,
    val none: String,
    val confirm: String,
    val cancel: String,
    val empty: String,
)
