package com.garnevel.fullservice.lite.ui.cashier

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
 * Cashier sign-in — wraps [LiteCashierPin]. While the state asks for a
 * starting float, the starting-float keypad ([LiteStartingFloat]) is shown
 * instead of the PIN pad. Once verified, it calls [onVerified] and then
 * [CashierPinViewModel.onVerifiedHandled].
 *
 * The decision logic lives in [CashierPinViewModel]; this composable only
 * renders its state and forwards input.
 */
@Composable
fun CashierPinScreen(
    vm: CashierPinViewModel,
    onVerified: () -> Unit,
    // Share target forwarded to the starting-float keypad. Null by default.
    shareShopSource: ShareShopSource? = null,
    onTurnOnAppOrders: (() -> Unit)? = null,
    // Settings entry passed through to the PIN pad.
    onSettings: () -> Unit = {},
) {
    val state by vm.state.collectAsStateWithLifecycle()
    // The Unit key runs onAppear once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.onAppear() }

    // A pending float routes the cashier through the starting-float keypad
    // instead of the PIN pad.
    if (state.pendingFloat) {
        LiteStartingFloat(
            cashierName = state.cashierName,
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
        // Returning early keeps the verified effect below out of composition, so onVerified never
        // fires while the float keypad is showing. It runs once the float is resolved, if the
        // state is verified by then.
        return
    }

    LaunchedEffect(state.verified) {
        // The effect also runs when the key is false, on first composition and after the reset.
        if (state.verified) {
            onVerified()
            // Clearing the flag stops onVerified from firing a second time when this effect
            // re-enters composition, for example after the float keypad has been shown and
            // dismissed.
            vm.onVerifiedHandled()
        }
    }

    LiteCashierPin(
        greeting = liteGreeting(),
        orgName = state.orgName,
        storeName = LiteCounterText.storeLine(state.orgName, state.storeName),
        pinLength = state.pinLength,
        pinError = state.pinError,
        tillOpenElsewhere = state.tillOpenElsewhere,
        busy = state.busy,
        updateController = vm.updateController,
        onDigit = vm::onDigit,
        onBackspace = vm::onBackspace,
        onClear = vm::onClear,
        syncing = state.syncing,
        // Demo cashier roster supplied by the view model.
        demoRoster = vm.demoRoster(),
        onSettings = onSettings,
    )
}
