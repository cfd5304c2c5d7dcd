/*
 * Drives the till-closing screen from the view model's state flow. Key presses, delete, confirm,
 * recount and the variance dialog's buttons go back to the view model as callbacks, and the screen
 * redraws from whatever state comes back. Once the state holds a closed summary, only that summary
 * is shown. Before then the screen shows the amount keypad with a blind-count note or a
 * reconciliation card, plus an optional recount button and a variance confirmation dialog.
 */
package com.garnevel.mixedrice.lite.ui.till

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
import com.garnevel.mixedrice.lite.R
import com.garnevel.core.posui.R as PosUiR

@Composable
fun TillClosureScreen(
    vm: TillClosureViewModel,
    onClosed: () -> Unit,
) {
    // Collection pauses while the lifecycle is below started, and each new state value recomposes
    // the whole screen.
    val ui by vm.state.collectAsStateWithLifecycle()
    val cur = LocalCurrencySymbol.current
    // The Unit key runs onAppear once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.onAppear() }
    ui.closedSummary?.let { summary ->
        LiteScaffold {
            TillClosedSummaryScreen(summary = summary, currencySymbol = cur, onDone = onClosed)
        }
        // The early return skips the keypad and the variance dialog, so a closed till cannot be
        // counted again.
        return
    }
    LiteTillAmountScreen(
        title = stringResource(R.string.till_closing_cash),
        subtitle = stringResource(R.string.till_close_count_drawer),
        amount = when {
            // Until a count is entered, a placeholder is shown instead of the currency symbol
            // joined to amountText, such as "$" with "12.50".
            !ui.endingCashEntered -> stringResource(PosUiR.string.till_ending_cash_not_counted)
            else -> cur + ui.amountText
        },
        amountTag = "closingCashAmount",
        busy = ui.busy,
        onKey = vm::onKey,
        onDelete = vm::onDelete,
        onConfirm = vm::confirm,
        confirmLabel = when {
            // Busy is checked first, so the in-progress label wins even during a blind count.
            ui.busy -> stringResource(R.string.till_closing)
            // During a blind count, the confirm button checks the count and the expected cash
            // stays hidden.
            ui.blind.hidden -> stringResource(PosUiR.string.till_blind_check_count)
            else -> stringResource(R.string.till_confirm_close_till)
        },
        confirmTag = if (ui.blind.hidden) "btnCloseCheckCount" else "btnCloseTillConfirm",
        confirmEnabled = ui.endingCashEntered,
        header = {
            if (ui.blind.hidden) {
                BlindCountNote()
            } else {
                TillReconciliationCard(
                    counted = ui.countedCash,
                    expected = ui.expectedCash,
                    shortOver = ui.shortOver,
                    currencySymbol = cur,
                )
            }
        },
        footer = {
            if (ui.blind.locked) {
                // Recount appears only after a blind count is locked, and it is disabled while an
                // operation is running.
                TextButton(
                    onClick = vm::recount,
                    modifier = Modifier
                        .fillMaxWidth()
                        .automationId("btnCloseRecount"),
                    enabled = !ui.busy,
                    content = `ComposableSingletons$TillClosureScreenKt`.blindRecountText,
                )
            }
        },
    )
    // The dialog needs both the pending flag and a non-null short/over amount, which the !! below
    // relies on.
    if (ui.pendingVarianceConfirm && ui.shortOver != null) {
        CashVarianceConfirmDialog(
            shortOver = ui.shortOver!!,
            tolerance = ui.cashVarianceRule.tolerance,
            currencySymbol = cur,
            onConfirm = vm::confirmVarianceAndClose,
            onDismiss = vm::dismissVarianceConfirm,
        )
    }
}
