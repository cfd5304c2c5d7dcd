package com.garnevel.qsr.lite.ui.cashier

/**
 * State for the cashier-PIN lock screen: collect the cashier's PIN, then
 * optionally an opening float.
 *
 * [pinError] / [busy] belong to the PIN keypad; [pendingFloat] / [floatText]
 * to the float step; [tillOpenElsewhere] flags a till that is already open
 * elsewhere; [syncing] tells the UI that a sync is in progress.
 *
 * [orgName] / [storeName] identify the shop and branch shown on the screen.
 */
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
