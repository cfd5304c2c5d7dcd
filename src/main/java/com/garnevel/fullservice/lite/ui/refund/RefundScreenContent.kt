/*
 * Renders the refund of one receipt from RefundViewModel state and sends every edit back to the
 * view model: the reason chips and field call onReason, and the process button calls
 * processRefund. A when-chain chooses one body per state in fixed priority: loading, closed-till
 * block, completed, no lines, then the editable list. RefundLineRow draws one line with the
 * decrement and increment callbacks it is given, and the small draw helpers show the screen's
 * shared text, icon and button-content lambdas held in singletons.
 */
package com.garnevel.fullservice.lite.ui.refund

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.liteui.LiteScaffold
import com.garnevel.core.posui.automationId
import com.garnevel.fullservice.lite.R

/** The singleton lambdas of this screen, compiled earlier under the RefundScreen.kt name. */
private val singletons get() = `ComposableSingletons$RefundScreenKt`.INSTANCE

/**
 * The text of the compiled singletons above, in a form their Java body can call (material3's own
 * Text is only reachable there under a name Java cannot spell).
 */
@Composable
internal fun RefundSingletonText(text: String) {
    // Material3 Text with every other parameter left at its default.
    Text(text)
}

/** The icon of the compiled singletons above; modifier and tint take their defaults. */
@Composable
internal fun RefundSingletonIcon(imageVector: ImageVector, contentDescription: String?) {
    Icon(imageVector, contentDescription)
}

/** Draws a compiled capture-free content lambda in the current composition. */
@Composable
private fun Function2<Composer, Int, Unit>.draw() = invoke(currentComposer, 0)

/** Draws a compiled capture-free button-content lambda in the button's row. */
@Composable
private fun Function3<RowScope, Composer, Int, Unit>.draw(scope: RowScope) = invoke(scope, currentComposer, 0)

/**
 * Refund of one receipt: each returnable line with − / + for the quantity to take back, a reason
 * (typed, or picked from the usual ones), the capped refund total and Process refund. A receipt
 * from a till that is already closed is refused with a note. After the refund, Done calls
 * [onDone], as the back arrow does.
 */
@Composable
fun RefundScreen(vm: RefundViewModel, onDone: () -> Unit) {
    // Delegated state: each read of s gives the latest value, collected only while the lifecycle
    // is at least started.
    val s by vm.state.collectAsStateWithLifecycle()
    // Unit key: the receipt is loaded once each time the screen enters composition.
    LaunchedEffect(Unit) { vm.onAppear() }

    LiteScaffold {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDone, modifier = Modifier.automationId("btnRefundBack")) {
                    // Back shares onDone with the Done button, so leaving is the same call before
                    // and after a refund.
                    singletons.getBackIcon().draw()
                }
                Column {
                    Text(stringResource(R.string.receipts_refund), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // The receipt number line is hidden while it is empty.
                    if (s.receiptNo.isNotEmpty()) {
                        Text(s.receiptNo, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            when {
                // Branch order sets priority: loading hides everything else, then a closed-till
                // block, then the completed view; the editor shows only when none of these holds
                // and there are lines.
                s.loading -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                s.closedTillBlocked -> Text(
                    stringResource(R.string.receipts_refund_closed_till),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.automationId("refundClosedTill"),
                )
                // The completed view shows the final refundTotal and offers only Done; lines and
                // reason are no longer editable.
                s.completed -> {
                    Text(
                        stringResource(R.string.receipts_refund_complete),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.automationId("refundComplete"),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.receipts_refund_total), modifier = Modifier.weight(1f))
                        MoneyText(s.refundTotal, style = MaterialTheme.typography.titleMedium)
                    }
                    Button(onClick = onDone, modifier = Modifier.fillMaxWidth().automationId("btnRefundDone")) {
                        singletons.getDoneText().draw(this)
                    }
                }
                // Reached once loaded, not blocked and not completed, with no returnable lines.
                s.lines.isEmpty() -> Text(
                    stringResource(R.string.receipts_nothing_to_refund),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.automationId("refundNothing"),
                )
                else -> {
                    val lines = s.lines
                    LazyColumn(Modifier.fillMaxWidth().weight(1f).automationId("refundLines")) {
                        // Rows are keyed by lineItemId, and each row's content is remembered on
                        // lines and vm, so a new lines list rebuilds it.
                        items(
                            count = lines.size,
                            key = RefundItemKeyAt({ it.lineItemId.toString() }, lines),
                            contentType = RefundItemContentTypeAt(RefundItemNoKey, lines),
                        ) { index ->
                            val content = remember(lines, vm) { RefundLineItemContent(lines, vm) }
                            content(this, index)
                        }
                    }
                    // Chips and field both report through onReason, so the view model holds one
                    // reason string.
                    RefundReason(s.reason, vm::onReason)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.receipts_refund_total), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        MoneyText(s.refundTotal, modifier = Modifier.automationId("refundTotal"), style = MaterialTheme.typography.titleMedium)
                    }
                    // Enabled only when the view model's canProcess allows; while busy the label
                    // switches to the processing text.
                    Button(
                        onClick = vm::processRefund,
                        enabled = s.canProcess,
                        modifier = Modifier.fillMaxWidth().automationId("btnProcessRefund"),
                    ) {
                        Text(stringResource(if (s.busy) R.string.receipts_processing else R.string.receipts_process_refund))
                    }
                }
            }
            // The error shows under whichever branch is active, including the spinner and the
            // completed view.
            if (s.error.isNotEmpty()) {
                Text(s.error, color = MaterialTheme.colorScheme.error, modifier = Modifier.automationId("refundError"))
            }
        }
    }
}

/** The refund reason: typed freely, or one of the usual reasons tapped in. */
@Composable
private fun RefundReason(reason: String, onReason: (String) -> Unit) {
    // The reasons are localized strings; a chip is selected only when the reason equals its text
    // exactly, so editing a picked reason by one character deselects it.
    val usual = listOf(
        stringResource(R.string.receipts_reason_changed_mind),
        stringResource(R.string.receipts_reason_wrong_item),
        stringResource(R.string.receipts_reason_damaged),
        stringResource(R.string.receipts_reason_faulty),
        stringResource(R.string.receipts_reason_expired),
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        usual.forEach { text ->
            FilterChip(selected = reason == text, onClick = { onReason(text) }, label = { Text(text) })
        }
    }
    // The same value feeds the chips above, so typing a usual reason in full selects its chip.
    OutlinedTextField(
        value = reason,
        onValueChange = onReason,
        label = { singletons.getReasonLabel().draw() },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().automationId("refundReason"),
    )
}

/** One returnable line: its name, unit price and returnable count, the − / + stepper and its refund value. */
@Composable
internal fun RefundLineRow(line: RefundLineUi, onDecrement: () -> Unit, onIncrement: () -> Unit) {
    // Automation ids embed lineItemId, giving each row and its buttons ids of their own.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).automationId("refundLine-${line.lineItemId}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(line.description, style = MaterialTheme.typography.bodyLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                MoneyText(line.unitPrice, style = MaterialTheme.typography.bodySmall)
                // stripTrailingZeros().toPlainString() shows 2.000 as "2" and 1.50 as "1.5", and
                // keeps 100 as "100" instead of the 1E+2 that stripTrailingZeros alone would
                // print.
                Text(
                    stringResource(R.string.receipts_returnable, line.returnable.stripTrailingZeros().toPlainString()),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The row draws returnQty as given and enforces no limit itself; the stepper callbacks
        // come from the caller.
        OutlinedButton(onClick = onDecrement, modifier = Modifier.automationId("btnRefundDec-${line.lineItemId}")) {
            singletons.getMinusText().draw(this)
        }
        Text(line.returnQty.stripTrailingZeros().toPlainString(), modifier = Modifier.automationId("refundQty-${line.lineItemId}"))
        OutlinedButton(onClick = onIncrement, modifier = Modifier.automationId("btnRefundInc-${line.lineItemId}")) {
            singletons.getPlusText().draw(this)
        }
        // The line's refund value is shown as supplied by the state.
        MoneyText(line.refundValue, style = MaterialTheme.typography.bodyMedium)
    }
}
