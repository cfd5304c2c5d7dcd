package com.garnevel.retail.lite.ui.cashier

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.litehost.LiteCounterText
import com.garnevel.core.litehost.liteGreeting
import com.garnevel.core.liteui.LiteCashierPin
import com.garnevel.core.liteui.LiteStartingFloat
import com.garnevel.core.posui.shareshop.ShareShopSource

/**
 * The cashier PIN screen, driven by [CashierPinViewModel] and its [CashierPinUiState].
 *
 * While a starting float is pending, the float entry is shown instead of the PIN keypad.
 * Once a PIN verifies, [onVerified] fires and the model is told the verification was handled.
 * [onSettings] is passed to the keypad as its settings action.
 */
@Composable
fun CashierPinScreen(
    vm: CashierPinViewModel,
    onVerified: () -> Unit,
    shareShopSource: ShareShopSource? = null,
    onTurnOnAppOrders: (() -> Unit)? = null,
    onSettings: () -> Unit = {},
) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so onAppear runs once each time the screen enters composition, not on every
    // state change.
    LaunchedEffect(Unit) { vm.onAppear() }

    // The starting float replaces the PIN keypad while it is pending.
    if (state.pendingFloat) {
        LiteStartingFloat(
            cashierName = state.cashierName,
            // No till number line yet.
            tillNo = "",
            amountText = state.floatText,
            busy = state.busy,
            onKey = vm::onFloatKey,
            onDelete = vm::onFloatDelete,
            onClear = vm::onFloatClear,
            onConfirm = vm::onFloatConfirmed,
            onCancel = vm::onFloatCancelled,
            shareShopSource = shareShopSource,
            onTurnOnAppOrders = onTurnOnAppOrders,
        )
        // The early return keeps the verification effect below out of composition while the float
        // is pending, so a verified PIN only fires onVerified once the float clears.
        return
    }

    // Fire once per verified PIN, then reset so re-entry doesn't re-trigger.
    LaunchedEffect(state.verified) {
        // The effect also restarts when verified drops back to false after onVerifiedHandled; this
        // check makes that run do nothing.
        if (state.verified) {
            onVerified()
            vm.onVerifiedHandled()
        }
    }

    LiteCashierPin(
        greeting = liteGreeting(),
        orgName = state.orgName,
        storeName = LiteCounterText.storeLine(state.orgName, state.storeName),
        pinLength = state.pinLength,
        // In-screen wrong-PIN state.
        pinError = state.pinError,
        tillOpenElsewhere = state.tillOpenElsewhere,
        busy = state.busy,
        updateController = vm.updateController,
        onDigit = vm::onDigit,
        onBackspace = vm::onBackspace,
        onClear = vm::onClear,
        syncing = state.syncing,
        demoRoster = vm.demoRoster(),
        onSettings = onSettings,
    )
}
