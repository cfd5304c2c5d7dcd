/*
 * Holds the shown cashier name and whether locking has completed.
 */
package com.garnevel.service.lite.ui.till

data class LockTillUiState(
    val cashierName: String = "",
    val done: Boolean = false,
)
