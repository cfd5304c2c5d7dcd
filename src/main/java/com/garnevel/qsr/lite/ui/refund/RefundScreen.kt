/*
 * Renders a receipt refund from RefundViewModel state. A header comes first, then a body that is a
 * spinner, a closed-till message, an empty notice or the refundable lines, followed by reason
 * pills, a free-text reason, any error, the total and the process button. Each action goes back to
 * the view model through onReason, processRefund or the line callbacks, and the screen only
 * redraws what the state emits. Once the state reports completion, a confirmation view replaces
 * the whole form.
 */
package com.garnevel.qsr.lite.ui.refund

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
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

import com.garnevel.qsr.lite.R
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.litesignup.ui.LiteSecondaryScaffold
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.posui.automationId

/** Refund of a receipt: pick the quantities to return and a reason, then process the refund. */
@Composable
fun RefundScreen(vm: RefundViewModel, onDone: () -> Unit) {
    LiteSecondaryScaffold(palette = LitePalette.fnb) {
        RefundScreenContent(vm, onDone)
    }
}

@Composable
private fun RefundScreenContent(vm: RefundViewModel, onDone: () -> Unit) {
    // collectAsStateWithLifecycle collects the view-model flow only while the lifecycle is at
    // least started, so s is the latest state and each new emission recomposes this function.
    val s by vm.state.collectAsStateWithLifecycle()
    // Keyed on Unit, the effect runs onAppear once when this content enters composition, not on
    // each recomposition; it runs again only if the content leaves and re-enters.
    LaunchedEffect(Unit) { vm.onAppear() }

    // The early return replaces the whole form, so after completion no line, reason or process
    // button can be touched.
    if (s.completed) {
        RefundComplete(s.receiptNo, onDone)
        return
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back leaves through onDone without calling the view model, so any picked quantities
            // or reason are simply left unprocessed.
            IconButton(
                onClick = onDone,
                modifier = Modifier.automationId("btnRefundBack"),
                content = ComposableSingletonsRefundScreen.backIcon,
            )
            Column {
                Text(
                    stringResource(R.string.receipts_refund),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                if (s.receiptNo.isNotBlank()) {
                    Text(
                        s.receiptNo,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
        // weight(1f, fill = false) lets the list take at most the height left over, without
        // stretching when short, so the reason, total and button below stay on screen while a long
        // list scrolls inside.
        Box(Modifier.fillMaxWidth().weight(1f, fill = false), contentAlignment = Alignment.Center) {
            // Branch order matters: while loading, neither the closed-till message nor the empty
            // notice appears, even if their flags are already set.
            when {
                s.loading -> CircularProgressIndicator()
                // A closed-till block hides the list even when lines exist; the reason pills below
                // depend only on s.lines, not on this flag.
                s.closedTillBlocked -> Text(
                    stringResource(R.string.receipts_refund_closed_till),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .automationId("refundClosedTillBlocked")
                )
                // With no lines this notice shows, and the reason pills below are left out too.
                s.lines.isEmpty() -> Text(
                    stringResource(R.string.receipts_nothing_to_refund),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                else -> {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        refundLineItems(s.lines, vm)
                    }
                }
            }
        }

        // Reason pills + free-text reason
        if (s.lines.isNotEmpty()) {
            // Each pill pairs a fixed id, used only for its automation tag, with the localized
            // label, and the label text itself is what gets stored as the reason.
            val pills = listOf(
                "damaged" to stringResource(R.string.receipts_reason_damaged),
                "wrong" to stringResource(R.string.receipts_reason_wrong_item),
                "expired" to stringResource(R.string.receipts_reason_expired),
                "changed" to stringResource(R.string.receipts_reason_changed_mind),
                "faulty" to stringResource(R.string.receipts_reason_faulty)
            )
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A pill is selected when s.reason equals its label exactly, so typing a label's
                // text into the field also lights that pill. Tapping the selected pill sends an
                // empty reason, while tapping another replaces the reason, so tapping damaged then
                // expired leaves only the expired label.
                pills.forEach { (id, label) ->
                    FilterChip(
                        selected = s.reason == label,
                        onClick = { vm.onReason(if (s.reason == label) "" else label) },
                        label = { Text(label) },
                        border = BorderStroke(2.dp, if (s.reason == label) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline),
                        modifier = Modifier.automationId("refundReasonPill-$id")
                    )
                }
            }
        }
        // The field shows whether or not lines exist and writes through the same onReason as the
        // pills, so a pill choice appears here and editing it away from the label deselects the
        // pill.
        OutlinedTextField(
            value = s.reason,
            onValueChange = vm::onReason,
            label = ComposableSingletonsRefundScreen.reasonLabel,
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .automationId("refundReason")
        )
        if (s.error.isNotEmpty()) {
            Text(
                s.error,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp)
            )
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(stringResource(R.string.receipts_refund_total), style = MaterialTheme.typography.titleMedium)
            MoneyText(
                s.refundTotal,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.automationId("refundTotal")
            )
        }
        // Enabling rests only on s.canProcess; the busy flag changes just the label text.
        Button(
            onClick = vm::processRefund,
            enabled = s.canProcess,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .heightIn(min = 56.dp)
                .automationId("btnProcessRefund")
        ) {
            Text(stringResource(if (s.busy) R.string.receipts_processing else R.string.receipts_process_refund), style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Confirmation shown in place of the form once the state is completed; its button leaves through
 * the same onDone as the header's back arrow.
 */
@Composable
private fun RefundComplete(receiptNo: String, onDone: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(stringResource(R.string.receipts_refund_complete), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        if (receiptNo.isNotBlank()) {
            Text(receiptNo, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Button(
            onClick = onDone,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp)
                .heightIn(min = 56.dp)
                .automationId("btnRefundDone"),
            content = ComposableSingletonsRefundScreen.doneText,
        )
    }
}

/**
 * One returnable line: the returnable amount, minus and plus buttons around the chosen return
 * quantity, and that line's refund value; it only calls onDec or onInc and never changes
 * quantities itself.
 */
@Composable
internal fun RefundLineRow(ui: RefundLineUi, onDec: () -> Unit, onInc: () -> Unit) {
    // The row's automation tag carries lineItemId, as do its buttons and quantity text, so tests
    // can reach one line's controls by that id.
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        modifier = Modifier
            .fillMaxWidth()
            .automationId("refundLine-${ui.lineItemId}")
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(ui.description, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                // stripTrailingZeros then toPlainString prints quantities without padding or
                // exponent: 2.000 becomes 2, 1.50 becomes 1.5, and 10 stays 10 instead of 1E+1.
                Text(
                    stringResource(R.string.receipts_returnable, ui.returnable.stripTrailingZeros().toPlainString()),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Zero content padding lets the symbol use the whole fixed 48dp square.
            OutlinedButton(
                onClick = onDec,
                contentPadding = PaddingValues(0.dp),
                modifier = Modifier
                    .size(48.dp)
                    .automationId("btnRefundDec-${ui.lineItemId}"),
                content = ComposableSingletonsRefundScreen.minusText,
            )
            Text(
                ui.returnQty.stripTrailingZeros().toPlainString(),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.automationId("refundQty-${ui.lineItemId}")
            )
            OutlinedButton(
                onClick = onInc,
                contentPadding = PaddingValues(0.dp),
                modifier = Modifier
                    .size(48.dp)
                    .automationId("btnRefundInc-${ui.lineItemId}"),
                content = ComposableSingletonsRefundScreen.plusText,
            )
            // refundValue comes ready from the line state; the row does not multiply quantity by
            // price.
            MoneyText(ui.refundValue, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
