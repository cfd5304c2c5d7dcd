/*
 * Renders checkout from the view model's state flow. While the sale is open it shows the amount
 * due, an optional tax line, a tender selector and the panel for the chosen tender kind, with
 * either a pay bar or a missing-QR prompt at the bottom. Once the state reports completion it
 * shows a completion view instead. User actions such as key presses, tender choice, quick tender,
 * confirm and receipt printing go back to the view model, and each new state it emits recomposes
 * the screen. Titles and button labels change when the sale carries an app order.
 */
package com.garnevel.retail.lite.ui.checkout

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
import com.garnevel.core.designsystem.components.LocalTaxLabel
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
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.receipts.paymentMethodText
import com.garnevel.retail.lite.R
import com.garnevel.retail.lite.apporders.ui.AppOrderSaleCard
import com.garnevel.retail.lite.apporders.ui.PaidInAppPanel
import com.garnevel.retail.lite.ui.pos.LiteTax

@Composable
fun CheckoutScreen(vm: CheckoutViewModel, onDone: () -> Unit, onBack: () -> Unit = {}, onOpenPayments: () -> Unit = {}) {
    // Collection runs only while the lifecycle is at least started, and each emitted state
    // recomposes this function.
    val state by vm.state.collectAsStateWithLifecycle()
    // The early return means no checkout layout is composed once the sale is complete, so the pay
    // bar and keypad disappear together.
    if (state.completed) {
        PaymentComplete(state, onDone, vm::printCompletedReceipt)
        return
    }
    // An app order without an order number still gets the app-order title, with an empty string in
    // place of the number.
    val title = state.appOrder?.let { stringResource(R.string.ao_charge_title, it.orderNo.orEmpty()) }
        ?: stringResource(R.string.checkout_title)
    LiteCheckout(
        title = title,
        onBack = onBack,
        bottomBar = {
            Column {
                // The error is held as a string resource id and is resolved here, above the action
                // bar.
                state.handoverError?.let {
                    Text(
                        text = stringResource(it),
                        modifier = Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Without a merchant QR the pay bar is replaced by a prompt that leads to payment
                // settings, so a QR sale cannot be confirmed from here.
                if (state.missingMerchantQr) {
                    LiteQrMissingAction(onOpenPayments = onOpenPayments)
                } else {
                    // Both handlers read the state again when tapped, so a missing QR detected
                    // after composition opens payment settings rather than confirming. The
                    // print-labelled action calls confirm(true) and the other calls
                    // confirm(false).
                    LitePayActionBar(
                        state.canConfirm,
                        state.busy,
                        true,
                        hasPrinter = vm.hasReceiptPrinter,
                        onPayPrint = { if (state.missingMerchantQr) onOpenPayments() else vm.confirm(true) },
                        onPay = { if (state.missingMerchantQr) onOpenPayments() else vm.confirm(false) },
                        primaryLabel = stringResource(if (state.appOrder != null) R.string.ao_handover_record else R.string.checkout_pay_print),
                        secondaryLabel = if (state.appOrder != null) stringResource(R.string.ao_handover_no_receipt)
                            else stringResource(
                                if (state.method.kind == TenderMethod.Kind.Cash) com.garnevel.core.liteui.R.string.checkout_pay_amount else com.garnevel.core.liteui.R.string.checkout_received_amount,
                                money(LocalCurrencySymbol.current, state.finalTotal),
                            ),
                    )
                }
            }
        },
        keypad = if (state.method.kind == TenderMethod.Kind.Cash) {
            { LitePinPad(onKey = vm::onKey, onDelete = vm::onDelete, modifier = Modifier.fillMaxSize()) }
        } else null,
    ) {
        // The keypad is passed only for cash tenders; every other kind gets null.
        Spacer(Modifier.height(2.dp))
        state.appOrder?.let { AppOrderSaleCard(it) }
        // The due amount is the final total, shown together with any rounding adjustment from the
        // state.
        LiteAmountDue(total = state.finalTotal, roundingAdjustment = state.roundingAdjustment)
        // The tax line appears only when the tax total converts to a positive number of sen, so
        // zero or negative tax hides it.
        if (LiteTax.toSen(state.taxTotal).signum() > 0) {
            Text(
                stringResource(R.string.checkout_includes_tax, LocalTaxLabel.current, money(LocalCurrencySymbol.current, state.taxTotal)),
                modifier = Modifier.automationId("checkoutTax"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // With a single method there is nothing to choose, so the segments are skipped. Each label
        // uses the method code, or the channel name when the code is blank.
        if (state.methods.size > 1) {
            LiteTenderSegments(
                labels = state.methods.map { paymentMethodText(it.code.ifBlank { it.channel.name }, it.label) },
                selected = state.methodIndex,
                onSelect = vm::selectMethod,
            )
        }
        // PaidInApp renders nothing when the state has no app order.
        when (state.method.kind) {
            TenderMethod.Kind.Cash -> LiteCashTender(
                amountText = state.amountText,
                tendered = state.tendered,
                change = state.change,
                finalTotal = state.finalTotal,
                quickTenderValues = vm.quickTenderValues(),
                onQuickTender = vm::quickTender,
            )
            TenderMethod.Kind.Card -> LiteCardTender(state.finalTotal)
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
            TenderMethod.Kind.PaidInApp -> state.appOrder?.let { PaidInAppPanel(it) }
        }
    }
}

/**
 * The symbol is prepended with no space. The function is composable because the decimal places
 * come from a composition local.
 */
@Composable
private fun money(symbol: String, amount: java.math.BigDecimal): String =
    symbol + NumberFormats.money(amount, LocalMoneyDecimalPlaces.current)

/**
 * The receipt summary and receipt actions appear only when a completed receipt exists. The paid-by
 * text uses the same code-or-channel fallback as the tender segments. onPrint is the view model's
 * suspend receipt-print function.
 */
@Composable
private fun PaymentComplete(
    state: CheckoutUiState,
    onDone: () -> Unit,
    onPrint: (suspend () -> Unit)? = null,
) {
    LiteSaleDone(
        state.changeDue,
        state.receiptNo,
        onDone,
        null,
        false,
        extra = {
            state.completedReceipt?.let { LiteReceiptSummary(it) }
            state.appOrder?.let {
                Text(
                    stringResource(R.string.ao_local_sale_recorded, it.orderNo.orEmpty()),
                    modifier = Modifier.automationId("appOrderHandedOver"),
                )
            }
        },
        actions = { state.completedReceipt?.let { LiteReceiptActions(it, onPrint) } },
        paid = state.finalTotal,
        paidBy = paymentMethodText(state.method.code.ifBlank { state.method.channel.name }, state.method.label),
        cash = state.method.kind == TenderMethod.Kind.Cash,
    )
}
