/*
 * Connects the till-opening view model to the shared amount-and-keypad screen. State is collected
 * in a lifecycle-aware way; keypad, delete and confirm go to the view model, while cancel and
 * completion go to the caller's callbacks.
 */
package com.garnevel.service.lite.ui.till

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.liteui.LiteTillAmountScreen
import com.garnevel.service.lite.R

/**
 * Opening-float entry for the till. Hosts the shared [LiteTillAmountScreen]: a
 * currency-prefixed amount display with a keypad, confirm and cancel actions.
 */
@Composable
fun OpenTillScreen(
    vm: OpenTillViewModel,
    onOpened: () -> Unit,
    onCancel: () -> Unit,
) {
    val state by vm.state.collectAsStateWithLifecycle()
    // The constant Unit key makes this run once when the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { vm.onAppear() }
    // Keyed on done, so onOpened fires when done becomes true rather than on every recomposition.
    LaunchedEffect(state.done) { if (state.done) onOpened() }

    // An empty amount shows as the currency symbol followed by 0, and the confirm label switches
    // while busy.
    LiteTillAmountScreen(
        title = stringResource(R.string.till_open_till),
        subtitle = stringResource(R.string.till_open_count_float),
        amount = "${LocalCurrencySymbol.current}${state.amountText.ifEmpty { "0" }}",
        amountTag = "openingCashAmount",
        busy = state.busy,
        onKey = vm::onKey,
        onDelete = vm::onDelete,
        onConfirm = vm::confirm,
        confirmLabel = stringResource(
            if (state.busy) R.string.till_opening else R.string.till_open_till,
        ),
        confirmTag = "btnOpenTill",
        onCancel = onCancel,
        cancelLabel = stringResource(com.garnevel.core.posui.R.string.common_cancel),
        cancelTag = "btnOpenTillBack",
    )
}
