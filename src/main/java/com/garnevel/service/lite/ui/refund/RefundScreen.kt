/*
 * Shows a refund flow whose content comes entirely from RefundViewModel's state. The screen
 * collects that state, asks the view model to load once it appears, and passes every user action
 * back to it: quantity steps, a reason chosen or typed, and processing. RefundScreen first chooses
 * between the completion view and the editing layout. Inside the editing layout, a central box
 * shows a spinner, a closed-till message, an empty message or the line list. The screen never
 * changes state itself, so lines, reason, totals and flags must already agree when the view model
 * emits them.
 */
package com.garnevel.service.lite.ui.refund

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.posui.automationId
import com.garnevel.service.lite.R

/**
 * Per-line refund with quantity steppers, reason chips + free-text, a live
 * refund total and process.
 */
@Composable
fun RefundScreen(
    vm: RefundViewModel,
    onDone: () -> Unit,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // emissions made in the background show up on return.
    val state by vm.state.collectAsStateWithLifecycle()
    // The Unit key runs onAppear once each time the screen enters composition; leaving and coming
    // back calls it again.
    LaunchedEffect(Unit) { vm.onAppear() }

    // Completion wins over every other flag, and the early return skips the whole editing layout,
    // header included.
    if (state.completed) {
        RefundComplete(state.receiptNo, onDone)
        return
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back uses the same onDone callback as the Done button on the completion view.
            IconButton(
                onClick = onDone,
                modifier = Modifier.automationId("btnRefundBack"),
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.a11y_back)) }
            Column {
                Text(stringResource(R.string.receipts_refund), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                if (state.receiptNo.isNotBlank()) {
                    Text(state.receiptNo, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // weight(1f) gives this box the leftover height, so the reason controls, total and process
        // button stay below the list.
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // The order of branches matters: loading hides everything else, and closedTillBlocked
            // hides the list even when lines exist. The chips and reason field below sit outside
            // this when, so they still render in those states.
            when {
                state.loading -> CircularProgressIndicator()
                state.closedTillBlocked -> Text(
                    stringResource(R.string.receipts_refund_closed_till),
                    modifier = Modifier.padding(horizontal = 24.dp).automationId("refundClosedTillBlocked"),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                state.lines.isEmpty() -> Text(
                    stringResource(R.string.receipts_nothing_to_refund),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Rows are keyed by lineItemId so row identity stays stable as quantities
                    // change; LazyColumn needs these keys to be unique.
                    items(state.lines, key = { it.lineItemId.toString() }) { ui ->
                        RefundLineRow(ui, onDec = { vm.decrement(ui.lineItemId) }, onInc = { vm.increment(ui.lineItemId) })
                    }
                }
            }
        }

        if (state.lines.isNotEmpty()) {
            // The keys only feed automation ids; the view model receives the localized label, so
            // the stored reason is display text.
            val reasons = listOf(
                "damaged" to stringResource(R.string.receipts_reason_damaged),
                "wrong" to stringResource(R.string.receipts_reason_wrong_item),
                "expired" to stringResource(R.string.receipts_reason_expired),
                "changed" to stringResource(R.string.receipts_reason_changed_mind),
                "faulty" to stringResource(R.string.receipts_reason_faulty),
            )
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for ((key, label) in reasons) {
                    // A chip counts as selected only when the reason text matches its label
                    // exactly, so typing the same words into the field also highlights that chip.
                    val selected = state.reason == label
                    // Tapping the selected chip clears the reason to an empty string, while
                    // tapping another chip replaces the reason with that chip's label.
                    FilterChip(
                        selected = selected,
                        onClick = { vm.onReason(if (state.reason == label) "" else label) },
                        label = { Text(label) },
                        modifier = Modifier.automationId("refundReasonPill-$key"),
                    )
                }
            }
        }
        // The field shares state.reason with the chips, so editing its text deselects any chip
        // whose label no longer matches. It is shown even when there are no lines.
        OutlinedTextField(
            value = state.reason,
            onValueChange = vm::onReason,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
                .automationId("refundReason"),
            label = { Text(stringResource(R.string.receipts_reason)) },
            singleLine = true,
        )

        // The error line takes space only while the view model reports a non-empty message.
        if (state.error.isNotEmpty()) {
            Text(state.error, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.receipts_refund_total), style = MaterialTheme.typography.titleMedium)
            // The total is read from state as given, not summed from the rows here.
            MoneyText(state.refundTotal, modifier = Modifier.automationId("refundTotal"), style = MaterialTheme.typography.titleLarge)
        }
        // busy changes only the label. Whether the button can be pressed again during processing
        // depends solely on canProcess.
        Button(
            onClick = vm::processRefund,
            enabled = state.canProcess,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                .automationId("btnProcessRefund"),
        ) {
            Text(
                text = stringResource(if (state.busy) R.string.receipts_processing else R.string.receipts_process_refund),
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * Stateless row for one refundable line. Its test ids embed lineItemId, and the stepper buttons
 * only invoke callbacks, so any limit on returnQty comes from the view model's decrement and
 * increment.
 */
@Composable
private fun RefundLineRow(ui: RefundLineUi, onDec: () -> Unit, onInc: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().automationId("refundLine-${ui.lineItemId}"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(ui.description, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                // Quantities are trimmed for display: 2.500 becomes "2.5" and 3.00 becomes "3".
                // toPlainString keeps 100, which stripTrailingZeros turns into 1E+2, printed as
                // "100".
                Text(
                    stringResource(R.string.receipts_returnable, ui.returnable.stripTrailingZeros().toPlainString()),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The button has a fixed 44 dp square with zero content padding, so the minus sign
            // fits without being clipped.
            OutlinedButton(onClick = onDec, contentPadding = PaddingValues(0.dp), modifier = Modifier.size(44.dp).automationId("btnRefundDec-${ui.lineItemId}")) { Text("-") }
            Text(ui.returnQty.stripTrailingZeros().toPlainString(), modifier = Modifier.automationId("refundQty-${ui.lineItemId}"), style = MaterialTheme.typography.titleMedium)
            OutlinedButton(onClick = onInc, contentPadding = PaddingValues(0.dp), modifier = Modifier.size(44.dp).automationId("btnRefundInc-${ui.lineItemId}")) { Text("+") }
            // refundValue is this line's amount as computed by the view model.
            MoneyText(ui.refundValue, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * Final confirmation shown once state.completed is set. It shows the receipt number only when it
 * is not blank.
 */
@Composable
private fun RefundComplete(receiptNo: String, onDone: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(stringResource(R.string.receipts_refund_complete), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        if (receiptNo.isNotBlank()) {
            Text(receiptNo, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        // Done closes the flow through the same onDone callback used by the header's back button.
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth().padding(top = 24.dp).automationId("btnRefundDone")) { Text("Done") }
    }
}
