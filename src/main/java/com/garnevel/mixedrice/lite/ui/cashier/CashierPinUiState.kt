/*
 * Holds the immutable screen state for cashier PIN entry, till float entry and the related busy,
 * error and sync flags, with empty or false defaults.
 */
package com.garnevel.mixedrice.lite.ui.cashier

data class CashierPinUiState(
    val greeting: String = "",
    val orgName: String = "",
    val storeName: String = "",
    val pinLength: Int = 0,
    val pinError: Boolean = false,
    val busy: Boolean = false,
    val verified: Boolean = false,
    val pendingFloat: Boolean = false,
    val floatText: String = "",
    val cashierName: String = "",
    val tillOpenElsewhere: Boolean = false,
    val syncing: Boolean = false
)
