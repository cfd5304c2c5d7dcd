/*
 * Renders the pay step of a sale from the view model's state flow, and switches to a completion
 * view once the state reports the sale as completed. The selected method's kind decides which
 * tender panel appears, which label the pay bar shows and whether a keypad is offered. Key
 * presses, quick tenders, method selection and confirmation all go back to the view model, which
 * owns the state; this screen only reads it. After completion, receipt printing goes through the
 * view model's suspend print function.
 */
package com.garnevel.mixedrice.lite.ui.checkout

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.liteui.LiteAmountDue
import com.garnevel.core.liteui.LiteCardTender
import com.garnevel.core.liteui.LiteCashTender
import com.garnevel.core.liteui.LiteCheckout
import com.garnevel.core.liteui.LiteExternalTender
import com.garnevel.core.liteui.LitePayActionBar
import com.garnevel.core.liteui.LitePinPad
import com.garnevel.core.liteui.LiteQrMissingAction
import com.garnevel.core.liteui.LiteQrPay
import com.garnevel.core.liteui.LiteReceiptActions
import com.garnevel.core.liteui.LiteReceiptSummary
import com.garnevel.core.liteui.LiteSaleDone
import com.garnevel.core.liteui.LiteTenderSegments
import com.garnevel.core.posui.receipts.paymentMethodText
import com.garnevel.mixedrice.lite.R

import java.math.BigDecimal

/** Pay step. Cash uses the PIN pad; cashless methods hide it. */
@Composable
fun CheckoutScreen(
    vm: CheckoutViewModel,
    onDone: () -> Unit,
    onBack: () -> Unit = {},
    onOpenPayments: () -> Unit = {},
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least started, so the
    // screen follows the latest state only while visible.
    val state by vm.state.collectAsStateWithLifecycle()
    // Completion replaces the whole screen; the early return keeps the checkout chrome and tender
    // panels from composing beside the done view.
    if (state.completed) {
        PaymentComplete(
            state = state,
            onDone = onDone,
            onPrint = vm::printCompletedReceipt,
        )
        return
    }
    // Any kind other than Cash counts as cashless, so Card, Qr and External all get the
    // received-amount label and no keypad.
    val cashless = state.method.kind != TenderMethod.Kind.Cash
    val amountAction = if (cashless) {
        stringResource(
            com.garnevel.core.liteui.R.string.checkout_received_amount,
            money(LocalCurrencySymbol.current, state.finalTotal),
        )
    } else {
        stringResource(
            com.garnevel.core.liteui.R.string.checkout_pay_amount,
            money(LocalCurrencySymbol.current, state.finalTotal),
        )
    }
    LiteCheckout(
        title = stringResource(R.string.checkout_title),
        onBack = onBack,
        bottomBar = {
            if (state.missingMerchantQr) {
                LiteQrMissingAction(onOpenPayments = onOpenPayments)
            } else {
                LitePayActionBar(
                    enabled = state.canConfirm,
                    busy = state.busy,
                    allowNoSlip = vm.allowCheckoutWithoutReceipt,
                    onPayPrint = { if (state.missingMerchantQr) onOpenPayments() else vm.confirm(print = true) },
                    onPay = { if (state.missingMerchantQr) onOpenPayments() else vm.confirm(print = false) },
                    secondaryLabel = amountAction,
                    hasPrinter = vm.hasReceiptPrinter,
                )
            }
        },
        keypad = if (!cashless) {
            { LitePinPad(onKey = vm::onKey, onDelete = vm::onDelete, modifier = Modifier.fillMaxSize()) }
        } else {
            // Cashless methods pass no keypad, so no key input can reach the view model for them.
            null
        },
    ) {
        Spacer(Modifier.height(2.dp))
        LiteAmountDue(total = state.finalTotal, roundingAdjustment = state.roundingAdjustment)
        LiteTenderSegments(
            labels = state.methods.map { paymentMethodText(it.code.ifBlank { it.channel.name }, it.label) },
            selected = state.methodIndex,
            onSelect = vm::selectMethod,
        )
        when (state.method.kind) {
            // The cash panel shows the typed amount, tendered sum and change, and its quick-tender
            // values are fetched from the view model on every recomposition.
            TenderMethod.Kind.Cash -> LiteCashTender(
                amountText = state.amountText,
                tendered = state.tendered,
                change = state.change,
                finalTotal = state.finalTotal,
                quickTenderValues = vm.quickTenderValues(),
                onQuickTender = vm::quickTender,
            )
            TenderMethod.Kind.Card -> LiteCardTender(total = state.finalTotal)
            // The QR panel receives both a payload and a stored image id, with the base URL and
            // token taken from the view model rather than from state.
            TenderMethod.Kind.Qr -> LiteQrPay(
                label = state.method.label,
                total = state.finalTotal,
                payload = state.method.qrPayload,
                imageStoreId = state.method.qrImageStoreId,
                baseUrl = vm.qrBaseUrl,
                onOpenPayments = onOpenPayments,
                token = vm.qrToken,
            )
            TenderMethod.Kind.External -> LiteExternalTender(state.method.label, state.finalTotal)
        }
    }
}

/**
 * Marked composable only because it reads LocalMoneyDecimalPlaces; the currency symbol is prefixed
 * with no separator.
 */
@Composable
private fun money(symbol: String, amount: BigDecimal): String = symbol + NumberFormats.money(amount, LocalMoneyDecimalPlaces.current)

@Composable
private fun PaymentComplete(state: CheckoutUiState, onDone: () -> Unit, onPrint: (suspend () -> Unit)? = null) {
    // The receipt summary and actions appear only when completedReceipt is non-null, so a sale
    // without one still shows change, receipt number and paid total; paidBy uses the same
    // code-or-channel fallback as the tender segments.
    LiteSaleDone(
        changeDue = state.changeDue,
        receiptNo = state.receiptNo,
        onDone = onDone,
        callNo = state.callNo,
        false,
        extra = {
            val receipt = state.completedReceipt
            if (receipt != null) LiteReceiptSummary(receipt = receipt)
        },
        actions = {
            val receipt = state.completedReceipt
            if (receipt != null) LiteReceiptActions(receipt = receipt, onPrint = onPrint)
        },
        paid = state.finalTotal,
        paidBy = paymentMethodText(state.method.code.ifBlank { state.method.channel.name }, state.method.label),
        cash = state.method.kind == TenderMethod.Kind.Cash,
    )
}
