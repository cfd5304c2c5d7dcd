/*
 * Bundles the five display texts a waiter picker is given by its caller.
 */
package com.garnevel.core.fnbui

data class WaiterPickerLabels(
    val title: String,
    val clear: String,
    val unlink: String,
    val cancel: String,
    val noWaiter: String,
)
