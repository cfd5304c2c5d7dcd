/*
 * Screen state: the cashier name shown and whether locking has finished.
 */
package com.garnevel.fullservice.lite.ui.till

data class LockTillUiState(
    val cashierName: String = "",
    val done: Boolean = false
)
