/*
 * Renders the till-closing flow from the view model's collected state. Until a closed summary
 * exists, a keypad amount screen collects the ending cash count. Above the keypad sits either a
 * blind-count note or a card of counted, expected and short/over cash. Key, delete, confirm and
 * recount events go straight to the view model, which emits new state. Once a summary appears, it
 * replaces the whole screen.
 */
package com.garnevel.fullservice.lite.ui.till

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
import com.garnevel.fullservice.lite.R

@Composable
fun TillClosureScreen(vm: TillClosureViewModel, onClosed: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    val s = LocalCurrencySymbol.current
    // Keyed on Unit, onAppear runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.onAppear() }

    // After confirming, show the summary of the closed till.
    val closed = state.closedSummary
    if (closed != null) {
        LiteScaffold {
            TillClosedSummaryScreen(closed, s, onClosed)
        }
        // Returning early keeps the amount screen and variance dialog out of composition after
        // closing.
        return
    }

    // Until ending cash is entered, the amount reads as "not counted"; otherwise the symbol is
    // prefixed, so "$" and "12.50" show "$12.50".
    LiteTillAmountScreen(
        title = stringResource(R.string.till_closing_cash),
        subtitle = stringResource(R.string.till_close_count_drawer),
        amount = if (state.endingCashEntered) s + state.amountText else stringResource(com.garnevel.core.posui.R.string.till_ending_cash_not_counted),
        amountTag = "closingCashAmount",
        busy = state.busy,
        onKey = vm::onKey,
        onDelete = vm::onDelete,
        onConfirm = vm::confirm,
        confirmEnabled = state.endingCashEntered,
        confirmTag = if (state.blind.hidden) "btnCloseCheckCount" else "btnCloseTillConfirm",
        confirmLabel = when {
            // Busy is checked first, so the closing label wins over the other labels while work is
            // running.
            state.busy -> stringResource(R.string.till_closing)
            // Blind count: the close step first checks the count.
            state.blind.hidden -> stringResource(com.garnevel.core.posui.R.string.till_blind_check_count)
            else -> stringResource(R.string.till_confirm_close_till)
        },
        header = {
            if (state.blind.hidden) BlindCountNote() else TillReconciliationCard(
                counted = state.countedCash,
                expected = state.expectedCash,
                shortOver = state.shortOver,
                currencySymbol = s,
            )
        },
        // "Recount" is offered only while the blind count is locked.
        footer = {
            if (state.blind.locked) {
                // Disabled while busy, so a recount cannot start during a close.
                TextButton(
                    onClick = vm::recount,
                    enabled = !state.busy,
                    modifier = Modifier.fillMaxWidth().automationId("btnCloseRecount"),
                    content = TillBlindRecountButtonContent,
                )
            }
        },
    )

    // A pending cash variance has to be confirmed before the till closes.
    if (state.pendingVarianceConfirm && state.shortOver != null) {
        // Confirm and dismiss both go to the view model, which decides the next state.
        CashVarianceConfirmDialog(
            shortOver = state.shortOver!!,
            tolerance = state.cashVarianceRule.tolerance,
            currencySymbol = s,
            onConfirm = vm::confirmVarianceAndClose,
            onDismiss = vm::dismissVarianceConfirm,
        )
    }
}
