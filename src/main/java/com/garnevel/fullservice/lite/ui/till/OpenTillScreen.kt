/*
 * Shows the opening-float keypad for a till, passing key, delete and confirm presses to the view
 * model and redrawing from its state. When that state reports done, the screen hands control back
 * through onOpened.
 */
package com.garnevel.fullservice.lite.ui.till

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.liteui.LiteTillAmountScreen
import com.garnevel.fullservice.lite.R

/** Opening float entry for a newly opened till. */
@Composable
fun OpenTillScreen(vm: OpenTillViewModel, onOpened: () -> Unit, onCancel: () -> Unit) {
    // Collected with lifecycle awareness, so updates pause while the screen is below the started
    // state.
    val s by vm.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so onAppear runs once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { vm.onAppear() }
    // Restarts whenever done changes, so onOpened fires each time done becomes true, including on
    // first composition if it is already set.
    LaunchedEffect(s.done) { if (s.done) onOpened() }
    // An empty entry shows as the currency symbol followed by "0", and the confirm label switches
    // while busy.
    LiteTillAmountScreen(
        title = stringResource(R.string.till_open_till),
        subtitle = stringResource(R.string.till_open_count_float),
        amount = "${LocalCurrencySymbol.current}${s.amountText.ifEmpty { "0" }}",
        amountTag = "openingCashAmount",
        busy = s.busy,
        onKey = vm::onKey,
        onDelete = vm::onDelete,
        onConfirm = vm::confirm,
        confirmLabel = stringResource(if (s.busy) R.string.till_opening else R.string.till_open_till),
        confirmTag = "btnOpenTill",
        onCancel = onCancel,
        cancelLabel = stringResource(com.garnevel.core.posui.R.string.common_cancel),
        cancelTag = "btnOpenTillBack",
    )
}
