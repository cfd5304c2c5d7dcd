/*
 * Builds the refund screen, which reads a RefundViewModel's state flow and sends user actions back
 * through its callbacks. RefundScreen wraps RefundScreenContent in the lite secondary scaffold. On
 * entry the content asks the model to load, then shows a header, a status-or-lines area, reason
 * chips with a free-text reason field, the refund total and a process button. Once the state
 * reports completion, a confirmation view replaces all of it. RefundLineRow draws one returnable
 * line with quantity buttons whose effects the caller decides.
 */
package com.garnevel.mixedrice.lite.ui.refund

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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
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
import com.garnevel.core.litesignup.ui.LiteSecondaryScaffold
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.posui.automationId
import com.garnevel.mixedrice.lite.R

@Composable
private fun RefundScreenContent(model: RefundViewModel, onDone: () -> Unit) {
    // Collection follows the lifecycle, so updates stop while the screen is not at least started
    // and recomposition happens on each new state.
    val state by model.state.collectAsStateWithLifecycle()
    // The Unit key runs onAppear once when this content enters composition, not on every
    // recomposition; leaving and returning starts it again.
    LaunchedEffect(Unit) { model.onAppear() }

    // Completion takes priority over everything else: the early return skips the header, lines and
    // buttons, so only the confirmation is drawn.
    if (state.completed) {
        RefundComplete(state.receiptNo, onDone)
        return
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back leaves through the same onDone callback that the confirmation's Done button
            // uses.
            IconButton(onClick = onDone, modifier = Modifier.automationId("btnRefundBack"), content = ComposableSingletonsRefundScreenKt.backIcon)
            Column {
                Text(stringResource(R.string.receipts_refund), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // A blank receipt number leaves out the subtitle line entirely rather than showing
                // an empty row.
                if (state.receiptNo.isNotBlank()) Text(state.receiptNo, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }

        // Closed-till gate: a blocking notice replaces the list.
        Box(Modifier.fillMaxWidth().weight(1f, fill = false), contentAlignment = Alignment.Center) {
            // Branches are checked in order, so loading hides a closed-till block, and a
            // closed-till block hides an empty-list message; lines are drawn only when none of the
            // three applies.
            when {
                state.loading -> CircularProgressIndicator()
                state.closedTillBlocked -> Text(
                    stringResource(R.string.receipts_refund_closed_till),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = 24.dp).automationId("refundClosedTillBlocked"),
                )
                // This message shows only after loading has finished and the till is not blocked.
                state.lines.isEmpty() -> Text(stringResource(R.string.receipts_nothing_to_refund), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                else -> LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One row per line; each row's buttons send only its lineItemId.
                    RefundItemContent(state.lines, model)
                }
            }
        }

        // Reason chips appear only when there are lines, while the free-text reason field below is
        // always shown.
        if (state.lines.isNotEmpty()) {
            FlowRow(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each slug is used only in the automation id; what is stored as the reason is the
                // localized label text.
                listOf(
                    "damaged" to R.string.receipts_reason_damaged,
                    "wrong" to R.string.receipts_reason_wrong_item,
                    "expired" to R.string.receipts_reason_expired,
                    "changed" to R.string.receipts_reason_changed_mind,
                    "faulty" to R.string.receipts_reason_faulty,
                ).forEach { (slug, resId) ->
                    val t = stringResource(resId)
                    // Selection compares the stored reason with the localized label, so typing
                    // text that exactly matches a label also highlights that chip.
                    val selected = state.reason == t
                    // Tapping toggles: if the reason is already "Damaged", a tap sends "" to clear
                    // it; otherwise it replaces whatever reason was there with this label.
                    FilterChip(
                        selected = selected,
                        onClick = { model.onReason(if (state.reason == t) "" else t) },
                        label = { Text(t) },
                        border = BorderStroke(2.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline),
                        modifier = Modifier.automationId("refundReasonPill-$slug"),
                    )
                }
            }
        }
        // The field and the chips share state.reason, so picking a chip fills this field and
        // editing it drops any chip highlight unless the text still matches a label.
        OutlinedTextField(
            value = state.reason,
            onValueChange = model::onReason,
            label = { Text(stringResource(R.string.receipts_reason)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).automationId("refundReason"),
        )
        // The error line takes no space when the message is empty.
        if (state.error.isNotEmpty()) Text(state.error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp))

        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.receipts_refund_total), style = MaterialTheme.typography.titleMedium)
            // The total is shown as the state provides it; this screen does no arithmetic on line
            // values.
            MoneyText(state.refundTotal, style = MaterialTheme.typography.titleLarge, modifier = Modifier.automationId("refundTotal"))
        }
        // Whether the button is enabled comes only from canProcess, while busy only changes the
        // label to the processing text.
        Button(
            onClick = model::processRefund,
            enabled = state.canProcess,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).heightIn(min = 56.dp).automationId("btnProcessRefund"),
        ) { Text(stringResource(if (state.busy) R.string.receipts_processing else R.string.receipts_process_refund), style = MaterialTheme.typography.titleMedium) }
    }
}

/** A `qty +/-` row per line with the computed refund value. */
@Composable
fun RefundLineRow(ui: RefundLineUi, onDec: () -> Unit, onInc: () -> Unit) {
    // Automation ids carry the lineItemId, so every row's controls stay distinct when many lines
    // are listed.
    Surface(
        modifier = Modifier.fillMaxWidth().automationId("refundLine-${ui.lineItemId}"),
        shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface,
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weighted column takes the leftover width, so the 48dp buttons, quantity and
            // value keep their size and long descriptions get squeezed instead.
            Column(Modifier.weight(1f)) {
                Text(ui.description, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                // stripTrailingZeros drops padding, so 2.000 shows as "2" and 1.50 as "1.5".
                // toPlainString then keeps 10, which strips to 1E+1, shown as "10".
                Text(stringResource(R.string.receipts_returnable, ui.returnable.stripTrailingZeros().toPlainString()), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // The row imposes no bounds of its own; any floor or ceiling on returnQty must come
            // from the onDec and onInc handlers.
            OutlinedButton(onClick = onDec, modifier = Modifier.size(48.dp).automationId("btnRefundDec-${ui.lineItemId}"), contentPadding = PaddingValues(0.dp), content = ComposableSingletonsRefundScreenKt.decreaseLabel)
            // The quantity uses the same formatting as the returnable amount, so 3.0 shows as "3".
            Text(ui.returnQty.stripTrailingZeros().toPlainString(), style = MaterialTheme.typography.titleMedium, modifier = Modifier.automationId("refundQty-${ui.lineItemId}"))
            OutlinedButton(onClick = onInc, modifier = Modifier.size(48.dp).automationId("btnRefundInc-${ui.lineItemId}"), contentPadding = PaddingValues(0.dp), content = ComposableSingletonsRefundScreenKt.increaseLabel)
            // The refund value is drawn as given, without being recomputed from returnQty.
            MoneyText(ui.refundValue, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
private fun RefundComplete(receiptNo: String, onDone: () -> Unit) {
    // The content is centred both ways, with 24dp padding around the whole confirmation.
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text(stringResource(R.string.receipts_refund_complete), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // As in the header, a blank receipt number is left out instead of showing an empty line.
        if (receiptNo.isNotBlank()) Text(receiptNo, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // Done hands control back through onDone; this view triggers no model call.
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth().padding(top = 24.dp).heightIn(min = 56.dp).automationId("btnRefundDone")) { Text(stringResource(R.string.common_done), style = MaterialTheme.typography.titleMedium) }
    }
}

@Composable
fun RefundScreen(vm: RefundViewModel, onDone: () -> Unit) {
    // The fnb palette is passed to the scaffold, and all refund content is drawn inside its slot.
    LiteSecondaryScaffold(LitePalette.fnb) { RefundScreenContent(vm, onDone) }
}
