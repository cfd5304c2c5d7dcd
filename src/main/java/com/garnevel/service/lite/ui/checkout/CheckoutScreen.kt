/*
 * Renders the checkout for a service sale and switches to a completion view once the sale is done.
 * CheckoutScreen collects CheckoutViewModel state. It shows the total, an optional error, a tip
 * row, tender segments and a panel for the selected method's kind. Keypad presses, quick tenders,
 * method selection, tips and confirm actions go back to the view model, which produces the next
 * state. When state reports completion, PaymentComplete replaces the whole checkout and offers
 * receipt actions and booking of a next visit.
 */
package com.garnevel.service.lite.ui.checkout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.liteui.LiteCashTender
import com.garnevel.core.liteui.LiteCheckout
import com.garnevel.core.liteui.LiteCardTender
import com.garnevel.core.liteui.LiteTenderSegments
import com.garnevel.core.liteui.LiteExternalTender
import com.garnevel.core.liteui.LiteAmountDue
import com.garnevel.core.liteui.LitePinPad
import com.garnevel.core.liteui.LiteQrMissingAction
import com.garnevel.core.liteui.LitePayActionBar
import com.garnevel.core.liteui.LiteQrPay
import com.garnevel.core.liteui.LiteSaleDone
import com.garnevel.core.liteui.LiteReceiptActions
import com.garnevel.core.liteui.LiteReceiptSummary
import com.garnevel.core.liteui.R as LiteR
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.receipts.paymentMethodText
import com.garnevel.service.lite.R

import java.math.BigDecimal

/**
 * Entry composable for checkout; navigation callbacks are supplied by the caller, while all sale
 * logic goes through vm.
 */
@Composable
fun CheckoutScreen(
    vm: CheckoutViewModel,
    onDone: () -> Unit,
    onBack: () -> Unit = {},
    onOpenPayments: () -> Unit = {},
    onBookNext: (NextVisit) -> Unit = {},
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // updates pause when the screen is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    // A completed sale takes over the screen; the early return stops the checkout layout from also
    // being composed in the same pass.
    if (state.completed) {
        PaymentComplete(
            state = state,
            onDone = onDone,
            onBookNext = onBookNext,
            onPrint = vm::printCompletedReceipt,
        )
        return
    }

    LiteCheckout(
        title = stringResource(R.string.checkout_title),
        onBack = onBack,
        bottomBar = {
            if (state.missingMerchantQr) {
                // No merchant QR configured: show the setup action instead of the pay bar.
                LiteQrMissingAction(onOpenPayments = onOpenPayments)
            } else {
                // Cash shows a "pay" label and every other kind a "received" label, both formatted
                // from finalTotal with the store currency symbol.
                val payAmountText =
                    if (state.method.kind == TenderMethod.Kind.Cash) {
                        stringResource(LiteR.string.checkout_pay_amount, money(LocalCurrencySymbol.current, state.finalTotal))
                    } else {
                        stringResource(LiteR.string.checkout_received_amount, money(LocalCurrencySymbol.current, state.finalTotal))
                    }
                LitePayActionBar(
                    enabled = state.canConfirm,
                    busy = state.busy,
                    allowNoSlip = vm.allowCheckoutWithoutReceipt,
                    onPayPrint = { vm.confirm(print = true) },
                    onPay = { vm.confirm(print = false) },
                    secondaryLabel = payAmountText,
                    hasPrinter = vm.hasReceiptPrinter,
                )
            }
        },
        // Cash gets the amount keypad in the fixed right column.
        keypad =
            if (state.method.kind == TenderMethod.Kind.Cash) {
                { LitePinPad(onKey = vm::onKey, onDelete = vm::onDelete, modifier = Modifier.fillMaxSize()) }
            } else {
                // A null keypad tells LiteCheckout that non-cash methods get no keypad column.
                null
            },
    ) {
        Spacer(Modifier.height(2.dp))
        LiteAmountDue(
            total = state.finalTotal,
            roundingAdjustment = state.roundingAdjustment,
        )
        // The error line appears only while state.error is non-null.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.automationId("checkoutError")) }
        TipRow(state, vm)
        // Each segment label uses the method code, or the channel name when the code is blank; the
        // selected index and onSelect both refer to positions in state.methods.
        LiteTenderSegments(
            labels =
                state.methods.map { method ->
                    paymentMethodText(method.code.ifBlank { method.channel.name }, method.label)
                },
            selected = state.methodIndex,
            onSelect = vm::selectMethod,
        )
        // The selected method's kind picks the tender panel; Card and External only display the
        // total, while Cash and Qr take extra state from vm.
        when (state.method.kind) {
            TenderMethod.Kind.Cash ->
                LiteCashTender(
                    amountText = state.amountText,
                    tendered = state.tendered,
                    change = state.change,
                    finalTotal = state.finalTotal,
                    quickTenderValues = vm.quickTenderValues(),
                    onQuickTender = vm::quickTender,
                )
            TenderMethod.Kind.Card -> LiteCardTender(total = state.finalTotal)
            TenderMethod.Kind.Qr ->
                LiteQrPay(
                    label = state.method.label,
                    total = state.finalTotal,
                    payload = state.method.qrPayload,
                    imageStoreId = state.method.qrImageStoreId,
                    baseUrl = vm.qrBaseUrl,
                    onOpenPayments = onOpenPayments,
                    token = vm.qrToken,
                )
            TenderMethod.Kind.External -> LiteExternalTender(name = state.method.label, total = state.finalTotal)
        }
    }
}

// Formats an amount with the store currency symbol and configured decimal places.
@Composable
private fun money(symbol: String, amount: BigDecimal): String =
    symbol + NumberFormats.money(amount, LocalMoneyDecimalPlaces.current)

/**
 * Completion view built only from the final state; onPrint is a suspend function that is handed on
 * to LiteReceiptActions.
 */
@Composable
private fun PaymentComplete(
    state: CheckoutUiState,
    onDone: () -> Unit,
    onBookNext: (NextVisit) -> Unit,
    onPrint: (suspend () -> Unit)? = null,
) {
    // Uses the same blank-code fallback to the channel name as the tender segments, so the "paid
    // by" text matches the label the cashier picked.
    val code = state.method.code.ifBlank { state.method.channel.name }
    LiteSaleDone(
        changeDue = state.changeDue,
        receiptNo = state.receiptNo,
        onDone = onDone,
        extra = {
            state.completedReceipt?.let { LiteReceiptSummary(receipt = it) }
            if (!state.followUpComplete) {
                // Shown when the payment succeeded but followUpComplete is still false, so staff
                // can see that later steps did not finish.
                Text(
                    stringResource(R.string.svc_paid_follow_up_pending),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.automationId("paidFollowUpPending"),
                )
            }
        },
        actions = {
            state.completedReceipt?.let { receipt ->
                LiteReceiptActions(receipt = receipt, onPrint = onPrint)
            }
            state.nextVisit?.let { next ->
                OutlinedButton(
                    onClick = { onBookNext(next) },
                    modifier = Modifier.fillMaxWidth().height(56.dp).automationId("btnBookNextVisit"),
                    content = paidBookNextButtonText,
                )
            }
        },
        paid = state.finalTotal,
        paidBy = paymentMethodText(code, state.method.label),
        cash = state.method.kind == TenderMethod.Kind.Cash,
    )
}

/**
 * Tip button plus an edit dialog; the dialog edits local copies and writes them to vm only on save
 * or clear.
 */
@Composable
private fun TipRow(state: CheckoutUiState, vm: CheckoutViewModel) {
    // The remembered flag survives recomposition but not recreation of the composable, so a
    // configuration change closes the dialog.
    var open by remember { mutableStateOf(false) }
    val symbol = LocalCurrencySymbol.current
    // The summary label needs both a positive tip and a tipEmployeeId that matches a listed
    // provider; otherwise it falls back to the "add tip" text.
    val providerById = state.tipProviders.firstOrNull { it.employeeId == state.tipEmployeeId }
    TextButton(onClick = { open = true }, modifier = Modifier.automationId("btnTip")) {
        val tipLabel =
            if (state.tipAmount.signum() > 0 && providerById != null) {
                stringResource(R.string.svc_tip_summary, money(symbol, state.tipAmount), providerById.name)
            } else {
                stringResource(R.string.svc_tip_add)
            }
        Text(tipLabel)
    }
    if (open) {
        // This remember sits inside the if block, so it leaves composition when the dialog closes
        // and is seeded again from state on each open: a tip of 5.00 becomes "5.00", and zero
        // becomes an empty field.
        var text by remember { mutableStateOf(state.tipAmount.takeIf { it.signum() > 0 }?.toPlainString().orEmpty()) }
        // Defaults to the current tip employee, then to the first provider; it stays null when
        // there are no providers.
        var provider by remember { mutableStateOf(state.tipEmployeeId ?: state.tipProviders.firstOrNull()?.employeeId) }
        // Tapping outside only closes the dialog, and the edits are dropped without calling
        // setTip.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.setTip(text.toBigDecimalOrNull() ?: BigDecimal.ZERO, provider)
                        open = false
                    },
                    modifier = Modifier.automationId("btnTipSave"),
                    content = confirmButtonText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        vm.setTip(BigDecimal.ZERO, null)
                        open = false
                    },
                    modifier = Modifier.automationId("btnTipClear"),
                    content = noTipButtonText,
                )
            },
            title = tipTitleText,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { v -> text = v.filter { it.isDigit() || it == '.' } },
                        modifier = Modifier.fillMaxWidth().automationId("tipAmount"),
                        label = tipAmountLabel,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                    Text(stringResource(R.string.svc_tip_for), style = MaterialTheme.typography.labelLarge)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // One chip per provider; a tap changes only the local selection, which
                        // reaches vm when the tip is saved.
                        state.tipProviders.forEach { employee ->
                            FilterChip(
                                selected = employee.employeeId == provider,
                                onClick = { provider = employee.employeeId },
                                label = { Text(employee.name) },
                                modifier = Modifier.automationId("tipProvider-${employee.employeeId}"),
                            )
                        }
                    }
                }
            },
        )
    }
}
