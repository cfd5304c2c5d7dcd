/*
 * Holds the cashier name on screen and whether locking has finished.
 */
package com.garnevel.coffee.lite.ui.till

data class LockTillUiState(
    val cashierName: String = "",
    val done: Boolean = false
)
