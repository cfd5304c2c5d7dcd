/*
 * Renders the cashier sign-in flow from the view model's state flow and picks float entry or the
 * PIN pad on each recomposition. Key and button events go straight to view model method
 * references. The screen itself only starts the appearance callback and passes a verified flag to
 * the caller before clearing it.
 */
package com.garnevel.qsr.lite.ui.cashier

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
 * The cashier sign-in screen. Composes [LiteCashierPin] with [LiteStartingFloat]: while a
 * starting float is pending the float entry is shown, otherwise the PIN pad.
 *
 * Once the PIN is verified the screen hands off via [onVerified] and tells [CashierPinViewModel]
 * that the verification was handled.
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
    // Keyed on Unit, so onAppear runs once when the screen enters composition, not on every state
    // change.
    LaunchedEffect(Unit) { vm.onAppear() }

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
    } else {
        // Restarts whenever verified changes. Because it sits in the else branch, it is disposed
        // while a float is pending and launches again when the PIN pad returns.
        LaunchedEffect(state.verified) {
            if (state.verified) {
                onVerified()
                // Called after onVerified, so the handoff happens first. Clearing the flag then
                // restarts this effect with false, which does nothing.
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
            demoRoster = vm.demoRoster(),
            onSettings = onSettings,
        )
    }
}
