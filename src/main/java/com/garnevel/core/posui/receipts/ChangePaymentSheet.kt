/*
 * Runs the payment correction for a finished sale as a series of dialogs chosen by the
 * controller's stage: PIN entry, then the edit form, then a done notice. Locally the code keeps
 * only the typed PIN and the split amount text. The PIN check, totals, errors and whether confirm
 * is allowed all come back through TenderCorrectionUiState after a callback. ChangePaymentSheet
 * switches on the stage, PinStage and EditStage draw the first two stages, and SplitEntries
 * handles the per-line amounts inside the edit form. The done dialog's OK button and every cancel
 * or dismiss go through onCancel.
 */
package com.garnevel.core.posui.receipts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.DemoSignInSlot
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.model.PaymentType
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import java.math.BigDecimal

/** The "corrected" confirmation colour. */
internal val ApprovedGreen = Color(0xFF0E7A52)

/** The colour of taking a tender line back out. */
internal val ShortRed = Color(0xFFD33A3C)

private val S = ComposableSingletons_ChangePaymentSheet

/**
 * Changing a sale's payment, driven by [TenderCorrectionController]'s [state]: the supervisor PIN
 * (with the demo roster when [supervisors] is given), then the new tender, one type for the whole
 * total or split over several, and the reason, then the corrected receipt. Shows nothing while no
 * receipt is being corrected.
 */
@Composable
fun ChangePaymentSheet(
    state: TenderCorrectionUiState,
    onSubmitPin: (String) -> Unit,
    onSelectType: (PaymentType) -> Unit,
    onEnterSplitMode: () -> Unit,
    onSetSplitAmount: (BigDecimal) -> Unit,
    onAddSplitEntry: () -> Unit,
    onRemoveSplitEntry: (Int) -> Unit,
    onSetReason: (String) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    supervisors: (suspend () -> List<DemoRosterRow>)? = null,
) {
    // Without a receipt the sheet emits nothing at all. The receipt is also needed below, where
    // the done dialog lists the payments after the change.
    val receipt = state.receipt ?: return
    when (state.stage) {
        TenderCorrectionStage.Pin -> PinStage(state, onSubmitPin, onCancel, supervisors)
        TenderCorrectionStage.Edit -> EditStage(
            state, onSelectType, onEnterSplitMode, onSetSplitAmount, onAddSplitEntry, onRemoveSplitEntry,
            onSetReason, onConfirm, onCancel,
        )
        // Both dismissing this dialog and pressing OK call onCancel, so the done stage ends the
        // same way a cancel does.
        TenderCorrectionStage.Done -> AlertDialog(
            onDismissRequest = onCancel,
            modifier = Modifier.automationId("changePaymentDone"),
            title = S.correctedLabel,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.change_payment_corrected_body))
                    // Lists the receipt's payments without the revoked lines, joined with " / ". A
                    // payment with a blank name falls back to its code, for example "Cash / QR".
                    Text(receipt.payments.filterNot { it.isRevoked }.joinToString(" / ") { it.name.ifBlank { it.code } })
                }
            },
            confirmButton = { Button(onClick = onCancel, modifier = Modifier.automationId("btnChangePaymentOk"), content = S.okButtonLabel) },
            dismissButton = S.emptyContent,
        )
    }
}

@Composable
private fun PinStage(
    state: TenderCorrectionUiState,
    onSubmitPin: (String) -> Unit,
    onCancel: () -> Unit,
    supervisors: (suspend () -> List<DemoRosterRow>)?,
) {
    // The PIN is keyed on state.receipt, so starting a correction for a different receipt clears
    // it. A rejected attempt on the same receipt keeps the digits in the field.
    var pin by remember(state.receipt) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onCancel,
        modifier = Modifier.automationId("changePaymentPin"),
        title = S.titleLabel,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.change_payment_auth_prompt))
                // Non-digits are dropped on every change, so pasting "12a3" leaves "123". Because
                // only digits survive, the OK button's isNotBlank check means at least one digit
                // has been entered.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit) },
                    label = S.pinLabel,
                    isError = state.pinError,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth().automationId("changePaymentPinField"),
                )
                // pinError is set by the state after onSubmitPin. The field stays marked and the
                // message stays shown until the state clears the flag.
                if (state.pinError) {
                    Text(stringResource(R.string.change_payment_pin_invalid), color = MaterialTheme.colorScheme.error)
                }
                // The roster slot appends digits to the same pin value and can clear it.
                // supervisors is passed on as it is, including when it is null.
                DemoSignInSlot(roster = supervisors, onDigit = { pin += it }, onClear = { pin = "" })
            }
        },
        confirmButton = {
            Button(
                onClick = { onSubmitPin(pin) },
                enabled = pin.isNotBlank(),
                modifier = Modifier.automationId("btnChangePaymentPinOk"),
                content = S.okButtonLabel,
            )
        },
        dismissButton = { TextButton(onClick = onCancel, modifier = Modifier.automationId("btnChangePaymentCancel"), content = S.cancelButtonLabel) },
    )
}

@Composable
private fun EditStage(
    state: TenderCorrectionUiState,
    onSelectType: (PaymentType) -> Unit,
    onEnterSplitMode: () -> Unit,
    onSetSplitAmount: (BigDecimal) -> Unit,
    onAddSplitEntry: () -> Unit,
    onRemoveSplitEntry: (Int) -> Unit,
    onSetReason: (String) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // While saving, outside taps and back presses do nothing and the cancel button is disabled, so
    // the dialog cannot be closed by the cashier mid-save. The confirm button depends only on
    // canConfirm.
    AlertDialog(
        onDismissRequest = { if (!state.saving) onCancel() },
        modifier = Modifier.automationId("changePaymentEdit"),
        title = S.secondTitleLabel,
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The approver line appears only when the state holds a non-blank supervisor name.
                if (state.supervisorName.isNotBlank()) {
                    Text(stringResource(R.string.change_payment_approved_by, state.supervisorName), style = MaterialTheme.typography.bodySmall)
                }
                // What the sale was paid with, before the change.
                Text(stringResource(R.string.change_payment_current), fontWeight = FontWeight.Bold)
                state.live.forEach { payment ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(paymentMethodText(payment.code, payment.name))
                        MoneyText(payment.amount)
                    }
                }
                Text(stringResource(R.string.change_payment_new_type), fontWeight = FontWeight.Bold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Chips are selected by paymentTypeId. The automation tag uses the code,
                    // falling back to the name when the code is blank.
                    state.paymentTypes.forEach { type ->
                        FilterChip(
                            selected = type.paymentTypeId == state.selectedTypeId,
                            onClick = { onSelectType(type) },
                            label = { Text(paymentMethodText(type.code, type.name)) },
                            modifier = Modifier.automationId("changePaymentType-${type.code.ifBlank { type.name }}"),
                        )
                    }
                }
                // Outside split mode, the one selected type covers the whole total. This form
                // offers no control for leaving split mode once it is entered.
                if (!state.splitMode) {
                    TextButton(onClick = onEnterSplitMode, modifier = Modifier.automationId("btnChangePaymentSplit"), content = S.splitButtonLabel)
                } else {
                    SplitEntries(state, onSetSplitAmount, onAddSplitEntry, onRemoveSplitEntry)
                }
                // The field shows only state.reason, so typed text appears after onSetReason has
                // updated the state.
                OutlinedTextField(
                    value = state.reason,
                    onValueChange = onSetReason,
                    label = { Text(stringResource(R.string.change_payment_reason)) },
                    placeholder = S.reasonHint,
                    modifier = Modifier.fillMaxWidth().automationId("changePaymentReason"),
                )
                // Each controller error maps to exactly one message. The when has no else branch,
                // so a new TenderCorrectionError needs its own string here.
                state.error?.let { error ->
                    Text(
                        stringResource(
                            when (error) {
                                TenderCorrectionError.AmountMismatch -> R.string.change_payment_total_mismatch
                                TenderCorrectionError.ReasonRequired -> R.string.change_payment_reason_required
                                TenderCorrectionError.NothingToCorrect -> R.string.change_payment_nothing_to_correct
                                TenderCorrectionError.SaveFailed -> R.string.change_payment_failed
                            },
                        ),
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.automationId("changePaymentError"),
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = state.canConfirm,
                modifier = Modifier.automationId("btnChangePaymentConfirm"),
                content = S.confirmButtonLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onCancel, enabled = !state.saving, modifier = Modifier.automationId("btnChangePaymentEditCancel"), content = S.secondCancelButtonLabel)
        },
    )
}

/** The split lines so far, each with its remove button, then the amount for the next line and what is left. */
@Composable
private fun SplitEntries(
    state: TenderCorrectionUiState,
    onSetSplitAmount: (BigDecimal) -> Unit,
    onAddSplitEntry: () -> Unit,
    onRemoveSplitEntry: (Int) -> Unit,
) {
    // Lines are removed by their position at the time of the click. The index also makes each
    // remove button's tag unique.
    state.splitEntries.forEachIndexed { index, entry ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(paymentMethodText(entry.code, entry.name), modifier = Modifier.weight(1f))
            MoneyText(entry.amount)
            TextButton(onClick = { onRemoveSplitEntry(index) }, modifier = Modifier.automationId("btnChangePaymentRemove-$index"), content = S.removeButtonLabel)
        }
    }
    // Re-filled from the controller whenever a line is added or the type changes, so the field
    // shows what is still to assign; in between it keeps what the cashier types.
    var amountText by remember(state.splitEntries.size, state.selectedTypeId) { mutableStateOf(state.splitAmount.toPlainString()) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keeps only digits and dots, then sends the parsed value. Typing "12.5x" shows "12.5" and
        // sends 12.5. Text that does not parse, such as "" or "1.2.3", stays visible but is sent
        // as zero.
        OutlinedTextField(
            value = amountText,
            onValueChange = { text ->
                amountText = text.filter { it.isDigit() || it == '.' }
                onSetSplitAmount(amountText.toBigDecimalOrNull() ?: BigDecimal.ZERO)
            },
            label = S.amountLabel,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.weight(1f).automationId("changePaymentAmount"),
        )
        // Adding a line uses the amount last sent through onSetSplitAmount. The new line changes
        // splitEntries.size, which re-keys the field so it refills from the state's splitAmount.
        OutlinedButton(onClick = onAddSplitEntry, modifier = Modifier.automationId("btnChangePaymentAdd"), content = S.addButtonLabel)
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(stringResource(R.string.change_payment_remaining))
        // splitRemaining is read from the state as given. This view does no arithmetic on the
        // split amounts.
        MoneyText(state.splitRemaining, modifier = Modifier.automationId("changePaymentRemaining"))
    }
}
