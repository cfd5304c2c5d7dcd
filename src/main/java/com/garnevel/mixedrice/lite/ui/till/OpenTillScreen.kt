/*
 * Shows the screen for entering the opening float and opening the till. It reads the view model's
 * state, sends keypad presses, deletes and confirm to it, and calls onOpened once the state
 * reports done.
 */
package com.garnevel.mixedrice.lite.ui.till

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.liteui.LiteTillAmountScreen
import com.garnevel.core.posui.R as CommonR
import com.garnevel.mixedrice.lite.R

/** Lets the user enter the opening float and open the till. */
@Composable
fun OpenTillScreen(
    vm: OpenTillViewModel,
    onOpened: () -> Unit,
    onCancel: () -> Unit,
) {
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so onAppear runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.onAppear() }
    // Runs again whenever done changes, so onOpened fires once done turns true, or at once if done
    // is already true on entry.
    LaunchedEffect(state.done) { if (state.done) onOpened() }

    // Empty input shows as "0", so with symbol "$" nothing typed reads "$0". The confirm label
    // switches to the opening text while busy.
    LiteTillAmountScreen(
        title = stringResource(R.string.till_open_till),
        subtitle = stringResource(R.string.till_open_count_float),
        amount = "${LocalCurrencySymbol.current}${state.amountText.ifEmpty { "0" }}",
        amountTag = "openingCashAmount",
        busy = state.busy,
        onKey = vm::onKey,
        onDelete = vm::onDelete,
        onConfirm = vm::confirm,
        confirmLabel = stringResource(if (state.busy) R.string.till_opening else R.string.till_open_till),
        confirmTag = "btnOpenTill",
        cancelLabel = stringResource(CommonR.string.common_cancel),
        cancelTag = "btnOpenTillBack",
        onCancel = onCancel,
    )
}
