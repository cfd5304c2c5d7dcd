/*
 * Shows the cashier PIN pad, or a starting-float entry instead while the view model's state has a
 * float pending, both driven by state collected from the view model with lifecycle awareness. Key
 * presses go straight to view-model handlers, and navigation happens only after the state reports
 * verification.
 */
package com.garnevel.service.lite.ui.cashier

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.litehost.LiteCounterText
import com.garnevel.core.litehost.liteGreeting
import com.garnevel.core.liteui.LiteCashierPin
import com.garnevel.core.liteui.LiteStartingFloat

@Composable
fun CashierPinScreen(
    vm: CashierPinViewModel, onVerified: () -> Unit,
    onSettings: () -> Unit = {},
) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so onAppear runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.onAppear() }

    // The early return means the verification effect below is not registered while the float entry
    // is shown.
    if (state.pendingFloat) {
        LiteStartingFloat(
            cashierName = state.cashierName,
            tillNo = "",
            amountText = state.floatText, busy = state.busy,
            onKey = vm::onFloatKey, onDelete = vm::onFloatDelete,
            onClear = vm::onFloatClear,
            onConfirm = vm::onFloatConfirmed, onCancel = vm::onFloatCancelled,
        )
        return
    }

    // Rekeyed on verified, so it reruns whenever the flag changes; navigation is called before the
    // view model is told it was handled.
    LaunchedEffect(state.verified) {
        if (state.verified) {
            onVerified()
            vm.onVerifiedHandled()
        }
    }

    LiteCashierPin(
        greeting = liteGreeting(),
        orgName = state.orgName,
        storeName = LiteCounterText.storeLine(state.orgName, state.storeName),
        pinLength = state.pinLength, pinError = state.pinError,
        tillOpenElsewhere = state.tillOpenElsewhere, busy = state.busy,
        updateController = vm.updateController,
        onDigit = vm::onDigit, onBackspace = vm::onBackspace,
        onClear = vm::onClear,
        syncing = state.syncing,
        demoRoster = vm.demoRoster(), onSettings = onSettings,
    )
}
