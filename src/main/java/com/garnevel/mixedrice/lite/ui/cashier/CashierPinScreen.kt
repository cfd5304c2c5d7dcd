package com.garnevel.mixedrice.lite.ui.cashier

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
 * Shift entry gate. Keypad login verifies the PIN; while a starting float is pending, the
 * starting-float entry is shown instead.
 *
 * [onVerified] fires once the PIN has been verified.
 */
@Composable
fun CashierPinScreen(
    vm: CashierPinViewModel,
    onVerified: () -> Unit,
    /** Optional: forwarded to the starting-float screen for the "Share this shop" panel. */
    shareShopSource: ShareShopSource? = null,
    /** Forwarded to the starting-float screen alongside [shareShopSource]. */
    onTurnOnAppOrders: (() -> Unit)? = null,
    /** Settings action for the PIN keypad. */
    onSettings: () -> Unit = {},
) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()

    // Notify the view model once when the screen appears.
    LaunchedEffect(Unit) { vm.onAppear() }

    // A pending float takes precedence: the keypad and the verified handoff are not composed, so
    // onVerified cannot fire during float entry.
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
        // Hand off to the host once the PIN is verified, then reset the flag.
        LaunchedEffect(state.verified) {
            // The effect also runs when verified is false, on first composition and after the
            // reset, so only a true value may trigger the handoff.
            if (state.verified) {
                onVerified()
                // Clearing the flag after the handoff keeps onVerified from firing again if this
                // branch re-enters composition while verified is still true.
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
