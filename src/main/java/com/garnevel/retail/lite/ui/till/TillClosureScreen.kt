/*
 * Shows the till-closing flow from the view model's state, which is collected with the lifecycle.
 * On first composition it calls onAppear once. When a closed summary exists, only that summary is
 * shown, and its Done action is passed to onClosed. Otherwise an amount keypad sends key, delete
 * and confirm actions to the view model, and its header, confirm label and tag switch on the
 * blind-count flags. A variance dialog is laid over the keypad when the state asks for one.
 */
package com.garnevel.retail.lite.ui.till

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.liteui.LiteScaffold
import com.garnevel.core.liteui.LiteTillAmountScreen
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.till.BlindCountNote
import com.garnevel.core.posui.till.CashVarianceConfirmDialog
import com.garnevel.core.posui.till.TillClosedSummaryScreen
import com.garnevel.core.posui.till.TillReconciliationCard
import com.garnevel.retail.lite.R
import com.garnevel.core.posui.R as PosUiR

/**
 * Till close: the ending cash is keyed in, confirmed and reconciled against the expected cash.
 * Once the till is closed, the closed summary is shown instead.
 */
@Composable
fun TillClosureScreen(
    vm: TillClosureViewModel,
    onClosed: () -> Unit,
) {
    // Each new state recomposes the screen, and collection pauses while the lifecycle is below its
    // active state.
    val state by vm.state.collectAsStateWithLifecycle()
    val symbol = LocalCurrencySymbol.current
    // The Unit key makes onAppear run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.onAppear() }

    state.closedSummary?.let { summary ->
        LiteScaffold { TillClosedSummaryScreen(summary, symbol, onDone = onClosed) }
        // Returning here stops the keypad and the variance dialog from being composed beside the
        // summary.
        return
    }

    // The symbol is put in front of the typed text only once ending cash is entered, so "$" and
    // "120.50" show as "$120.50". Until then a not-counted label shows and confirm stays disabled.
    LiteTillAmountScreen(
        title = stringResource(R.string.till_closing_cash),
        subtitle = stringResource(R.string.till_close_count_drawer),
        amount = if (state.endingCashEntered) "$symbol${state.amountText}"
        else stringResource(PosUiR.string.till_ending_cash_not_counted),
        amountTag = "closingCashAmount",
        busy = state.busy,
        onKey = vm::onKey,
        onDelete = vm::onDelete,
        onConfirm = vm::confirm,
        confirmLabel = when {
            // Branches are checked in order, so the busy label wins even while the blind count is
            // hidden.
            state.busy -> stringResource(R.string.till_closing)
            // A hidden blind count asks for the check count first.
            state.blind.hidden -> stringResource(PosUiR.string.till_blind_check_count)
            else -> stringResource(R.string.till_confirm_close_till)
        },
        confirmTag = if (state.blind.hidden) "btnCloseCheckCount" else "btnCloseTillConfirm",
        confirmEnabled = state.endingCashEntered,
        header = {
            // While the blind count is hidden only the note shows; otherwise the reconciliation.
            if (state.blind.hidden) BlindCountNote()
            else TillReconciliationCard(
                counted = state.countedCash,
                expected = state.expectedCash,
                shortOver = state.shortOver,
                currencySymbol = symbol,
            )
        },
        footer = {
            // A locked blind count offers a recount.
            if (state.blind.locked) {
                // Disabled while busy, so a recount cannot start during a close.
                TextButton(
                    onClick = vm::recount,
                    enabled = !state.busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .automationId("btnCloseRecount"),
                ) { Text(stringResource(R.string.till_blind_recount)) }
            }
        },
    )

    // A pending cash variance must be confirmed before the till closes.
    if (state.pendingVarianceConfirm && state.shortOver != null) {
        // The !! depends on the null check in the condition, because smart casts do not apply to a
        // property read through the delegated state.
        CashVarianceConfirmDialog(
            shortOver = state.shortOver!!,
            tolerance = state.cashVarianceRule.tolerance,
            currencySymbol = symbol,
            onConfirm = vm::confirmVarianceAndClose,
            onDismiss = vm::dismissVarianceConfirm,
        )
    }
}
