/*
 * Shows the refund form for one receipt: it collects the view model's state, draws it, and sends
 * each tap or edit back to a view model method instead of changing anything itself. On first
 * composition it calls onAppear once. A completed refund replaces the whole form with a
 * confirmation view. Otherwise the form runs top to bottom: header, then the line list or a status
 * message, reason chips and text, approval status and messages, the total, and the process button.
 * Both the reason chips and the text field write through the same onReason callback, so they share
 * one reason string.
 */
package com.garnevel.retail.lite.ui.refund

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
import androidx.compose.material.icons.filled.Check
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
import com.garnevel.core.refundapproval.RefundApprovalStatusCard
import com.garnevel.core.refundapproval.RefundRequestConfirmDialog
import com.garnevel.core.refundapproval.refundApprovalButtonLabel
import com.garnevel.core.refundapproval.refundApprovalCheckMessage
import com.garnevel.retail.lite.R

/** Retail refund screen for returning receipt lines. */
@Composable
fun RefundScreen(
    vm: RefundViewModel,
    onDone: () -> Unit,
) = LiteSecondaryScaffold(LitePalette.retail) { RefundScreenContent(vm, onDone) }

/**
 * Holds the whole form layout; every visible value comes from the collected state, so
 * recomposition follows each state emission.
 */
@Composable
private fun RefundScreenContent(
    vm: RefundViewModel,
    onDone: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so updates that arrive in the
    // background are not drawn until the screen is visible again.
    val s by vm.state.collectAsStateWithLifecycle()
    // The Unit key runs this once each time the content enters composition, not on every
    // recomposition; leaving and re-entering composition runs it again.
    LaunchedEffect(Unit) { vm.onAppear() }

    // Completion is checked before anything else, and the early return also skips the confirm
    // dialog and the form.
    if (s.completed) {
        RefundComplete(receiptNo = s.receiptNo, onDone = onDone)
        return
    }

    // Confirm before sending the refund approval request.
    if (s.approval.confirming) {
        // The dialog is composed in addition to the form, which still renders beneath it; it
        // receives the receipt number and total and reports confirm or dismiss back to the view
        // model.
        RefundRequestConfirmDialog(
            s.receiptNo,
            s.refundTotal,
            vm::confirmSendRequest,
            vm::dismissRequestConfirm,
        )
    }

    // The body Box uses weight with fill = false, so a short list takes only the height it needs
    // and the controls below sit right under it.
    Column(modifier = Modifier.fillMaxSize()) {
        // Header: back arrow + "Refund" + receiptNo caption.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back calls the same onDone as the completion screen and sends nothing to the view
            // model.
            IconButton(
                onClick = onDone,
                modifier = Modifier.automationId("btnRefundBack"),
            ) {
                // The icon has no content description, so the button's accessible label depends
                // only on the button itself.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Column {
                Text(stringResource(R.string.receipts_refund), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                // A blank receipt number hides the caption instead of showing an empty line.
                if (s.receiptNo.isNotBlank()) {
                    Text(s.receiptNo, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // Body: lines (or loading / empty / closed-blocked).
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
            contentAlignment = Alignment.Center,
        ) {
            // The first true branch wins: while loading, the spinner shows even if the lines are
            // empty or the till is blocked.
            when {
                s.loading -> CircularProgressIndicator()
                s.closedTillBlocked -> {
                    Text(
                        stringResource(R.string.receipts_refund_closed_till),
                        modifier = Modifier.padding(horizontal = 24.dp).automationId("refundClosedTillBlocked"),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                s.lines.isEmpty() -> {
                    Text(
                        stringResource(R.string.receipts_nothing_to_refund),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by lineItemId keeps each row's identity when its quantity changes;
                    // LazyColumn rejects duplicate keys, so ids must be unique within the list.
                    items(s.lines, key = { it.lineItemId.toString() }) { l ->
                        RefundLineRow(
                            ui = l,
                            onDec = { vm.decrement(l.lineItemId) },
                            onInc = { vm.increment(l.lineItemId) },
                        )
                    }
                }
            }
        }

        // Quick-reason pills (value == label) + free-text reason.
        if (s.lines.isNotEmpty()) {
            // Each key is used only in the chip's automation id; the value stored as the reason is
            // the localized label text.
            val pills = listOf(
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
                // A chip counts as selected only when the reason equals its label exactly, so
                // typing that exact text in the field below also highlights it.
                pills.forEach { (key, text) ->
                    val selected = s.reason == text
                    // Tapping a selected chip clears the reason to an empty string, and tapping
                    // any other chip replaces the reason with that label; only one chip can match
                    // at a time.
                    FilterChip(
                        selected = selected,
                        onClick = { vm.onReason(if (s.reason == text) "" else text) },
                        label = { Text(text) },
                        modifier = Modifier.automationId("refundReasonPill-$key"),
                        border = BorderStroke(2.dp, if (s.reason == text) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline),
                    )
                }
            }
        }
        // Free-text reason.
        OutlinedTextField(
            value = s.reason,
            onValueChange = vm::onReason,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).automationId("refundReason"),
            label = { Text("Reason") },
            singleLine = true,
        )

        // Approval status + re-check (only in approval mode with lines).
        if (s.approval.mode && s.lines.isNotEmpty()) {
            // The status card appears only in approval mode with at least one line, and gets busy
            // so it can reflect work already in progress.
            RefundApprovalStatusCard(
                approval = s.approval,
                busy = s.busy,
                onCheck = vm::checkApproval,
                modifier = Modifier.padding(horizontal = 12.dp),
            )
        }
        // Red derived check line.
        refundApprovalCheckMessage(s.approvalCheck, s.approval)?.let { msg ->
            Text(
                msg,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp).automationId("refundApprovalCheck"),
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Submit error.
        if (s.error.isNotEmpty()) {
            // The error string comes straight from state, and an empty string means no error row.
            Text(s.error, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        // Total row.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The caption sits on the left and the amount on the right because of SpaceBetween.
            Text(stringResource(R.string.receipts_refund_total), style = MaterialTheme.typography.titleMedium)
            // The total is shown exactly as the state provides it; the screen does not add up line
            // values itself.
            MoneyText(s.refundTotal, modifier = Modifier.automationId("refundTotal"), style = MaterialTheme.typography.titleLarge)
        }

        // Primary action: per-state label, enabled by canProcess.
        val canProcess = s.canProcess
        // Whether the refund can go ahead is decided entirely by canProcess in state; the screen
        // adds no checks on lines, reason or approval.
        Button(
            onClick = { vm.processRefund() },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).heightIn(min = 56.dp).automationId("btnProcessRefund"),
            enabled = canProcess,
        ) {
            // Busy overrides the approval-based label, so "processing" shows whatever the approval
            // state is.
            val label = when {
                s.busy -> stringResource(R.string.receipts_processing)
                else -> refundApprovalButtonLabel(s.approval, stringResource(R.string.receipts_process_refund))
            }
            // The label is chosen above and drawn in titleMedium.
            Text(label, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** A refund line row with dec/inc stepper buttons. */
@Composable
internal fun RefundLineRow(
    ui: RefundLineUi,
    onDec: () -> Unit,
    onInc: () -> Unit,
) {
    // Each row gets an automation id built from its lineItemId, matching the stepper and quantity
    // ids inside it.
    Surface(
        modifier = Modifier.fillMaxWidth().automationId("refundLine-${ui.lineItemId}"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column the leftover width, which pushes the stepper and
            // value to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(ui.description, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                // stripTrailingZeros then toPlainString shows 2.000 as "2" and 1.50 as "1.5";
                // toPlainString keeps 100, which strips to 1E+2, shown as "100".
                Text(
                    stringResource(R.string.receipts_returnable, ui.returnable.stripTrailingZeros().toPlainString()),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Neither stepper button is ever disabled here; the taps go straight to the callbacks
            // with the line's id.
            OutlinedButton(
                onClick = onDec,
                modifier = Modifier.size(48.dp).automationId("btnRefundDec-${ui.lineItemId}"),
                contentPadding = PaddingValues(0.dp),
            ) { Text("−") }
            // The quantity is formatted the same way as the returnable amount, so 3.0 shows as
            // "3".
            Text(
                ui.returnQty.stripTrailingZeros().toPlainString(),
                modifier = Modifier.automationId("refundQty-${ui.lineItemId}"),
                style = MaterialTheme.typography.titleMedium,
            )
            OutlinedButton(
                onClick = onInc,
                modifier = Modifier.size(48.dp).automationId("btnRefundInc-${ui.lineItemId}"),
                contentPadding = PaddingValues(0.dp),
            ) { Text("+") }
            // The row's money value is shown as given by the line state, with no math done here.
            MoneyText(ui.refundValue, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * Replaces the form once the refund is completed; it has only one action, which calls onDone.
 */
@Composable
private fun RefundComplete(
    receiptNo: String,
    onDone: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(stringResource(R.string.receipts_refund_complete), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // A blank receipt number is left out, matching the header caption's rule.
        if (receiptNo.isNotBlank()) Text(receiptNo, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp).heightIn(min = 56.dp).automationId("btnRefundDone"),
        ) {
            // The done button shows only a check icon with no content description.
            Icon(Icons.Filled.Check, contentDescription = null)
        }
    }
}
