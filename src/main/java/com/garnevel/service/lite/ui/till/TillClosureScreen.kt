/*
 * Renders till closing from TillClosureViewModel state. Once a closed summary exists, that summary
 * alone is shown; otherwise an amount keypad sends key, delete and confirm events back to the view
 * model. Blind mode swaps the reconciliation card for a note and changes the confirm label and
 * tag. A locked entry adds a recount button. A pending variance flag with a known short/over
 * amount opens a confirmation dialog over the keypad.
 */
package com.garnevel.service.lite.ui.till

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.core.posui.R
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.liteui.LiteTillAmountScreen
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.till.BlindCountNote
import com.garnevel.core.posui.till.CashVarianceConfirmDialog
import com.garnevel.core.posui.till.TillClosedSummaryScreen
import com.garnevel.core.posui.till.TillReconciliationCard

/** Content of the blind-recount text button. */
internal val blindRecountButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.till_blind_recount))
}

/**
 * Экран закрытия смены: ввод фактического остатка (вслепую, если сверка скрыта), подтверждение
 * закрытия и, при расхождении, отдельное подтверждение. После закрытия показывается итоговый экран.
 */
@Composable
fun TillClosureScreen(
    vm: TillClosureViewModel,
    onClosed: () -> Unit,
) {
    // Each new state emission recomposes all the branches below from this single snapshot.
    val state by vm.state.collectAsStateWithLifecycle()
    // The currency symbol comes from a composition local and prefixes the entered amount and every
    // money figure passed down.
    val symbol = LocalCurrencySymbol.current

    // Один раз при входе на экран сообщить ViewModel о показе.
    LaunchedEffect(Unit) { vm.onAppear() }

    // Смена закрыта → итоговый экран закрытой смены.
    state.closedSummary?.let { summary ->
        TillClosedSummaryScreen(summary = summary, currencySymbol = symbol, onDone = onClosed)
        // Returning early skips both the keypad and the variance dialog, so a closed till shows
        // only its summary.
        return
    }

    // Ввод суммы закрытия; при скрытой сверке вместо карточки сверки показывается примечание о слепом пересчёте.
    LiteTillAmountScreen(
        title = stringResource(com.garnevel.service.lite.R.string.till_closing_cash),
        subtitle = stringResource(com.garnevel.service.lite.R.string.till_close_count_drawer),
        amount = if (state.endingCashEntered) symbol + state.amountText
        else stringResource(com.garnevel.core.posui.R.string.till_ending_cash_not_counted),
        amountTag = "closingCashAmount",
        busy = state.busy,
        onKey = vm::onKey,
        onDelete = vm::onDelete,
        onConfirm = vm::confirm,
        confirmLabel = when {
            // Busy is checked first, so the in-progress label wins even in blind mode. For
            // example, with busy and hidden both true, the closing label is shown.
            state.busy -> stringResource(com.garnevel.service.lite.R.string.till_closing)
            state.blind.hidden -> stringResource(com.garnevel.core.posui.R.string.till_blind_check_count)
            else -> stringResource(com.garnevel.service.lite.R.string.till_confirm_close_till)
        },
        confirmTag = if (state.blind.hidden) "btnCloseCheckCount" else "btnCloseTillConfirm",
        confirmEnabled = state.endingCashEntered,
        header = {
            if (state.blind.hidden) BlindCountNote()
            else TillReconciliationCard(
                counted = state.countedCash,
                expected = state.expectedCash,
                shortOver = state.shortOver,
                currencySymbol = symbol,
            )
        },
        footer = {
            // Пересчитать — доступно, когда введённая сумма зафиксирована.
            if (state.blind.locked) {
                // Disabled while busy, so recount cannot be tapped during a close that is still
                // running.
                TextButton(
                    onClick = vm::recount,
                    enabled = !state.busy,
                    modifier = Modifier.fillMaxWidth().automationId("btnCloseRecount"),
                    content = blindRecountButtonContent,
                )
            }
        },
    )

    // Расхождение требует отдельного подтверждения перед закрытием.
    val shortOver = state.shortOver
    // Both checks are needed because the dialog takes a non-null short/over amount. Reading it
    // into a local first lets Kotlin smart-cast it after the null test.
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
