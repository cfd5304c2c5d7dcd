/*
 * Renders the till-closing count flow from the view model's state. State is collected with
 * lifecycle awareness, and the view model is told once when the screen appears. When a closed
 * summary exists, only that summary is shown. Otherwise the shared amount screen is wired to the
 * view model's key, delete and confirm handlers, and a variance dialog is layered on top when the
 * state asks for one.
 */
package com.garnevel.coffee.lite.ui.till

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.coffee.lite.R
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.liteui.LiteScaffold
import com.garnevel.core.liteui.LiteTillAmountScreen
import com.garnevel.core.posui.R as PosUiR
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.till.BlindCountNote
import com.garnevel.core.posui.till.CashVarianceConfirmDialog
import com.garnevel.core.posui.till.TillClosedSummaryScreen
import com.garnevel.core.posui.till.TillReconciliationCard

/**
 * Counting-drawer wrapper around the shared [LiteTillAmountScreen]. In blind mode the
 * reconciliation card is replaced by a note until the count is checked.
 *
 * Once the till is closed, [TillClosedSummaryScreen] is shown instead; [onClosed] is passed on to it.
 */
@Composable
fun TillClosureScreen(
    vm: TillClosureViewModel,
    onClosed: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state triggers a
    // recomposition.
    val state by vm.state.collectAsStateWithLifecycle()
    val currencySymbol = LocalCurrencySymbol.current

    // The constant key means onAppear runs once each time this screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.onAppear() }

    // Once the till is closed, the summary replaces the count screen.
    val closed = state.closedSummary
    if (closed != null) {
        LiteScaffold {
            TillClosedSummaryScreen(
                summary = closed,
                currencySymbol = currencySymbol,
                onDone = onClosed,
            )
        }
        // Returning here keeps the count screen and the variance dialog out of composition while
        // the summary is shown.
        return
    }

    // An entered amount is shown as the symbol plus the raw text, so "$" and "12.50" give
    // "$12.50". Otherwise a not-counted label is shown, and confirm stays disabled by the same
    // flag.
    LiteTillAmountScreen(
        title = stringResource(R.string.till_closing_cash),
        subtitle = stringResource(R.string.till_close_count_drawer),
        amount = if (state.endingCashEntered) currencySymbol + state.amountText
            else stringResource(PosUiR.string.till_ending_cash_not_counted),
        amountTag = "closingCashAmount",
        busy = state.busy,
        onKey = vm::onKey,
        onDelete = vm::onDelete,
        onConfirm = vm::confirm,
        confirmLabel = when {
            // Busy is checked first, so the closing label wins even while the blind count is
            // hidden.
            state.busy -> stringResource(R.string.till_closing)
            state.blind.hidden -> stringResource(PosUiR.string.till_blind_check_count)
            else -> stringResource(R.string.till_confirm_close_till)
        },
        confirmTag = if (state.blind.hidden) "btnCloseCheckCount" else "btnCloseTillConfirm",
        confirmEnabled = state.endingCashEntered,
        header = {
            if (state.blind.hidden) {
                BlindCountNote()
            } else {
                TillReconciliationCard(
                    counted = state.countedCash,
                    expected = state.expectedCash,
                    shortOver = state.shortOver,
                    currencySymbol = currencySymbol,
                )
            }
        },
        footer = {
            if (state.blind.locked) {
                // The recount action appears only while the blind count is locked, and it is
                // disabled during a busy operation.
                TextButton(
                    onClick = vm::recount,
                    modifier = Modifier.fillMaxWidth().automationId("btnCloseRecount"),
                    enabled = !state.busy,
                ) { BlindRecountLabel() }
            }
        },
    )

    // The dialog needs a pending flag and a non-null shortOver as well. If shortOver is null,
    // nothing is shown even though the flag is set.
    if (state.pendingVarianceConfirm) {
        state.shortOver?.let { variance ->
            CashVarianceConfirmDialog(
                shortOver = variance,
                tolerance = state.cashVarianceRule.tolerance,
                currencySymbol = currencySymbol,
                onConfirm = vm::confirmVarianceAndClose,
                onDismiss = vm::dismissVarianceConfirm,
            )
        }
    }
}
