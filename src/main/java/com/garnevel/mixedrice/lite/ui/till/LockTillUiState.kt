/*
 * Screen state: cashier name, blank by default, and whether locking finished.
 */
package com.garnevel.mixedrice.lite.ui.till

data class LockTillUiState(
    val cashierName: String = "",
    val done: Boolean = false,
)
