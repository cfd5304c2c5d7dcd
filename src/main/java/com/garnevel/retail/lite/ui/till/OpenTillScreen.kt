/*
 * Renders the till-opening keypad screen from the view model's state and passes key, delete and
 * confirm actions straight back to it. The view model is notified on entry, and onOpened runs once
 * state reports done.
 */
package com.garnevel.retail.lite.ui.till

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.liteui.LiteTillAmountScreen
import com.garnevel.retail.lite.R

@Composable
fun OpenTillScreen(
    vm: OpenTillViewModel,
    onOpened: () -> Unit,
    onCancel: () -> Unit,
) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so onAppear runs when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.onAppear() }
    // Restarts whenever done changes, and the check skips false, so navigation fires only after
    // done becomes true.
    LaunchedEffect(state.done) { if (state.done) onOpened() }

    LiteTillAmountScreen(
        title = stringResource(R.string.till_open_till),
        subtitle = stringResource(R.string.till_open_count_float),
        amount = LocalCurrencySymbol.current + state.amountText.ifEmpty { "0" },
        amountTag = "openingCashAmount",
        busy = state.busy,
        onKey = vm::onKey,
        onDelete = vm::onDelete,
        onConfirm = vm::confirm,
        confirmLabel = stringResource(if (state.busy) R.string.till_opening else R.string.till_open_till),
        confirmTag = "btnOpenTill",
        cancelLabel = stringResource(com.garnevel.core.posui.R.string.common_cancel),
        cancelTag = "btnOpenTillBack",
        onCancel = onCancel,
    )
}
