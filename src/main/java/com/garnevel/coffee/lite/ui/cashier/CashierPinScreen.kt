package com.garnevel.coffee.lite.ui.cashier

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
 * The coffee app's cashier-PIN step. Renders the shared [LiteCashierPin]
 * (counter brand + keypad) backed by the coffee [CashierPinViewModel]; while a
 * starting float is pending it shows the shared [LiteStartingFloat] panel
 * instead, and once the state reports a verified PIN it fires [onVerified]
 * and tells the ViewModel the verification was handled.
 */
@Composable
fun CashierPinScreen(
    vm: CashierPinViewModel,
    onVerified: () -> Unit,
    /** Share-shop: forwarded to [LiteStartingFloat]. */
    shareShopSource: ShareShopSource? = null,
    /** "Turn on app orders" action, forwarded to [LiteStartingFloat]. */
    onTurnOnAppOrders: (() -> Unit)? = null,
    /** Opens Settings from the unlock screen. Default no-op. */
    onSettings: () -> Unit = {},
) {
    // Collection pauses while the screen is below STARTED.
    val s by vm.state.collectAsStateWithLifecycle()

    // Let the ViewModel set up its state once when the screen first appears.
    LaunchedEffect(Unit) { vm.onAppear() }

    if (s.pendingFloat) {
        LiteStartingFloat(
            cashierName = s.cashierName,
            tillNo = "",
            amountText = s.floatText,
            busy = s.busy,
            onKey = vm::onFloatKey,
            onDelete = vm::onFloatDelete,
            onClear = vm::onFloatClear,
            onConfirm = vm::onFloatConfirmed,
            onCancel = vm::onFloatCancelled,
            shareShopSource = shareShopSource,
            onTurnOnAppOrders = onTurnOnAppOrders,
        )
        // Returning early means the verified effect and keypad are not composed while a float is
        // pending.
        return
    }

    val verified = s.verified
    // Keyed on the flag, so the callback runs once when it turns true rather than on every
    // recomposition. onVerifiedHandled follows onVerified so the ViewModel hears about it only
    // after navigation was requested.
    LaunchedEffect(verified) {
        // The effect also launches on first composition and when the flag drops back, so it acts
        // only on a true value.
        if (s.verified) {
            onVerified()
            vm.onVerifiedHandled()
        }
    }

    LiteCashierPin(
        greeting = liteGreeting(),
        orgName = s.orgName,
        storeName = LiteCounterText.storeLine(s.orgName, s.storeName),
        pinLength = s.pinLength,
        pinError = s.pinError,
        tillOpenElsewhere = s.tillOpenElsewhere,
        busy = s.busy,
        updateController = vm.updateController,
        demoRoster = vm.demoRoster(),
        syncing = s.syncing,
        onDigit = vm::onDigit,
        onBackspace = vm::onBackspace,
        onClear = vm::onClear,
        onSettings = onSettings,
    )
}
