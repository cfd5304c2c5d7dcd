/*
 * Drives the till-closing flow from a single view-model state snapshot, collected with lifecycle
 * awareness. Once a closed summary exists, the whole screen becomes the shared summary screen.
 * Before that, it shows a cash-count keypad screen wired to the view model's key, delete and
 * confirm handlers. Labels, automation tags, header card and recount button are all derived from
 * that snapshot. A variance confirmation dialog is layered over the count screen when the state
 * asks for it.
 */
package com.garnevel.qsr.lite.ui.till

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

import com.garnevel.core.posui.R as TillR
import com.garnevel.qsr.lite.R

/**
 * Lite closure shell; delegates counting and summary to the shared till screens.
 */
@Composable
fun TillClosureScreen(vm: TillClosureViewModel, onClosed: () -> Unit) {
  val state by vm.state.collectAsStateWithLifecycle()
  val symbol = LocalCurrencySymbol.current

  // Keyed on Unit, so onAppear runs once each time this composable enters composition, not on
  // every state change.
  LaunchedEffect(Unit) { vm.onAppear() }

  // Copied to a local so the null check smart-casts for the summary call.
  val closedSummary = state.closedSummary
  if (closedSummary != null) {
    LiteScaffold {
      TillClosedSummaryScreen(
        summary = closedSummary,
        currencySymbol = symbol,
        onDone = onClosed,
      )
    }
    // Returning here skips the count screen and the variance dialog entirely once the till is
    // closed.
    return
  }

  // The amount reads as "not counted" until endingCashEntered, e.g. symbol "$" with amountText
  // "120.50" shows "$120.50", and confirm stays disabled until then; for the label, busy takes
  // priority over blind mode.
  LiteTillAmountScreen(
      title = stringResource(R.string.till_closing_cash),
      subtitle = stringResource(R.string.till_close_count_drawer),
      amount =
          if (state.endingCashEntered) "$symbol${state.amountText}"
          else stringResource(TillR.string.till_ending_cash_not_counted),
      amountTag = "closingCashAmount",
      busy = state.busy,
      onKey = vm::onKey,
      onDelete = vm::onDelete,
      onConfirm = vm::confirm,
      confirmLabel =
          if (state.busy) stringResource(R.string.till_closing)
          else if (state.blind.hidden) stringResource(TillR.string.till_blind_check_count)
          else stringResource(R.string.till_confirm_close_till),
      confirmTag = if (state.blind.hidden) "btnCloseCheckCount" else "btnCloseTillConfirm",
      confirmEnabled = state.endingCashEntered,
      header = {
        // Blind mode shows only a neutral note, never the expected figure or an over/short.
        if (state.blind.hidden) {
          BlindCountNote()
        } else {
          TillReconciliationCard(
              counted = state.countedCash,
              expected = state.expectedCash,
              shortOver = state.shortOver,
              currencySymbol = symbol,
          )
        }
      },
      footer = {
        // Recount is offered while the blind count is locked.
        if (state.blind.locked) {
          // Disabled while busy so a recount cannot start during an in-flight close.
          TextButton(
              onClick = vm::recount,
              enabled = !state.busy,
              modifier = Modifier.fillMaxWidth().automationId("btnCloseRecount"),
          ) {
            Text(stringResource(TillR.string.till_recount))
          }
        }
      },
  )

  val shortOver = state.shortOver
  // Both are needed: a pending flag with a null shortOver shows no dialog.
  if (state.pendingVarianceConfirm && shortOver != null) {
    CashVarianceConfirmDialog(
        shortOver = shortOver,
        tolerance = state.cashVarianceRule.tolerance,
        currencySymbol = symbol,
        onConfirm = vm::confirmVarianceAndClose,
        onDismiss = vm::dismissVarianceConfirm,
    )
  }
}
