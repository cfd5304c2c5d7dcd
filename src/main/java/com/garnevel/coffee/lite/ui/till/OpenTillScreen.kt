/*
 * Shows the float-entry screen for opening the till, passes keypad, delete and confirm input to
 * the view model, and calls onOpened once the state reports done.
 */
package com.garnevel.coffee.lite.ui.till

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.liteui.LiteTillAmountScreen
import com.garnevel.coffee.lite.R
import com.garnevel.core.posui.R as PosR

/**
 * Counts the float (displayed 0 while empty) and opens the till.
 */
@Composable
fun OpenTillScreen(vm: OpenTillViewModel, onOpened: () -> Unit, onCancel: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so this runs once per entry into composition.
    LaunchedEffect(Unit) { vm.onAppear() }
    // Restarts whenever done changes but only calls onOpened when it turns true.
    LaunchedEffect(state.done) { if (state.done) onOpened() }

    // The amount shows the currency symbol before the text, with an empty entry shown as 0. While
    // busy, the confirm label shows the opening text.
    LiteTillAmountScreen(
        title = stringResource(R.string.till_open_till),
        subtitle = stringResource(R.string.till_open_count_float),
        amount = "${LocalCurrencySymbol.current}${state.amountText.ifEmpty { "0" }}",
        busy = state.busy,
        onKey = vm::onKey,
        onDelete = vm::onDelete,
        confirmLabel = stringResource(if (state.busy) R.string.till_opening else R.string.till_open_till),
        onConfirm = vm::confirm,
        cancelLabel = stringResource(PosR.string.common_cancel),
        onCancel = onCancel,
        confirmTag = "btnOpenTill",
        cancelTag = "btnOpenTillBack",
        amountTag = "openingCashAmount",
    )
}
