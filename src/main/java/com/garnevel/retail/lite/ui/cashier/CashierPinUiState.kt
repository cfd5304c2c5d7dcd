package com.garnevel.retail.lite.ui.cashier

/** State of the cashier PIN screen. */
data class CashierPinUiState(
    val greeting: String = "",
    val orgName: String = "",
    val storeName: String = "",
    /** How many PIN digits are currently filled. */
    val pinLength: Int = 0,
    val pinError: Boolean = false,
    val busy: Boolean = false,
    /** Set after a successful PIN. */
    val verified: Boolean = false,
    /** An opening float is still to be entered. */
    val pendingFloat: Boolean = false,
    val floatText: String = "",
    val cashierName: String = "",
    /** The till is already open elsewhere. */
    val tillOpenElsewhere: Boolean = false,
    /** A background sync is running. */
    val syncing: Boolean = false,
)
