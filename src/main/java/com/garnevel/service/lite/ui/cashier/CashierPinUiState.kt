package com.garnevel.service.lite.ui.cashier

/**
 * PIN-screen UI state for the verify → float → proceed steps.
 */
data class CashierPinUiState(
    val greeting: String = "",
    val orgName: String = "",
    val storeName: String = "",
    /** Entered digit count. */
    val pinLength: Int = 0,
    val pinError: Boolean = false,
    val busy: Boolean = false,
    /** Show the "you're in" confirmation on the keys panel. */
    val verified: Boolean = false,
    /** Float entry is pending: the entry panel shows amount + quick-fills. */
    val pendingFloat: Boolean = false,
    /** Live float-amount text. */
    val floatText: String = "",
    /** Cashier name chip. */
    val cashierName: String = "",
    /** A till is open on another terminal. */
    val tillOpenElsewhere: Boolean = false,
    val syncing: Boolean = false,
)
