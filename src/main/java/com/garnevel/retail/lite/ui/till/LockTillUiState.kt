/*
 * Screen state: the cashier name shown and whether locking completed.
 */
package com.garnevel.retail.lite.ui.till

data class LockTillUiState(val cashierName: String = "", val done: Boolean = false)
