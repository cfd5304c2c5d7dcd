package com.garnevel.coffee.lite.ui.cashier

/** State of the cashier's PIN lock screen and the opening-float entry. */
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
    val syncing: Boolean = false,
)
