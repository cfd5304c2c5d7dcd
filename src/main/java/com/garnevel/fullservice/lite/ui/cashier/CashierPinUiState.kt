package com.garnevel.fullservice.lite.ui.cashier

/**
 * UI state for the cashier PIN gate.
 *
 * The PIN is held only as a digit count ([pinLength]) plus a [pinError] flag, not as a
 * `pin: String`. State never carries the digits the cashier typed.
 */
data class CashierPinUiState(
    val greeting: String = "",
    val orgName: String = "",
    val storeName: String = "",
    /** Number of PIN digits entered so far. */
    val pinLength: Int = 0,
    /** `true` while a failed attempt's message should be shown. */
    val pinError: Boolean = false,
    /** A check is in flight. */
    val busy: Boolean = false,
    /** Set once the cashier is resolved. */
    val verified: Boolean = false,
    /** The cashier still has to enter a starting float. */
    val pendingFloat: Boolean = false,
    /** The float as keys are punched, e.g. "150.00". */
    val floatText: String = "",
    /** Name of the cashier being confirmed. */
    val cashierName: String = "",
    /** Another cashier at this store holds an open till. */
    val tillOpenElsewhere: Boolean = false,
    /** Cashier data is being synced. */
    val syncing: Boolean = false,
)
