/*
 * Renders the checkout flow from the view model's state flow: while the sale is open it shows the
 * amount due, the tender tabs, the details for the selected tender and a bottom pay bar, and once
 * the state reports completion it switches to a sale-done screen. Each user action goes back to
 * the view model as a call such as selecting a method, typing on the pin pad, quick-tendering or
 * confirming. The new state then recomposes the screen. Money labels join the current currency
 * symbol and the configured decimal places.
 */
package com.garnevel.fullservice.lite.ui.checkout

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
import com.garnevel.core.liteui.LiteCashTender
import com.garnevel.core.liteui.LiteCardTender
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
import com.garnevel.fullservice.lite.R

import java.math.BigDecimal

/**
 * Checkout screen built on [LiteCheckout]. Shows the completion screen once the sale is
 * completed; otherwise the tender selection, the tender details for the selected method and
 * the pay action bar (or [LiteQrMissingAction] when the merchant QR is missing).
 */
@Composable
fun CheckoutScreen(
    vm: CheckoutViewModel,
    onDone: () -> Unit,
    onBack: () -> Unit = {},
    /** Opens the payments screen, e.g. to set up a missing merchant QR. */
    onOpenPayments: () -> Unit = {},
) {
    // Because s is a delegated local, each read, including those inside click lambdas, fetches the
    // latest state rather than a value captured at composition.
    val s by vm.state.collectAsStateWithLifecycle()
    if (s.completed) {
        // The print action is passed as a suspend function reference, matching the suspend type of
        // onPrint.
        PaymentComplete(s, onDone, vm::printCompletedReceipt)
        // Returning early keeps the checkout layout from composing at all after completion.
        return
    }
    LiteCheckout(
        stringResource(R.string.checkout_title),
        onBack,
        {
            // When the merchant QR is missing, the pay bar is replaced by an action that opens
            // payments. The pay lambdas below re-check the flag at click time, so a click made
            // after the flag flips also goes to payments.
            if (s.missingMerchantQr) LiteQrMissingAction(onOpenPayments)
            else LitePayActionBar(
                enabled = s.canConfirm,
                busy = s.busy,
                hasPrinter = vm.hasReceiptPrinter,
                allowNoSlip = vm.allowCheckoutWithoutReceipt,
                onPayPrint = { if (s.missingMerchantQr) onOpenPayments() else vm.confirm(true) },
                onPay = { if (s.missingMerchantQr) onOpenPayments() else vm.confirm(false) },
                secondaryLabel = stringResource(
                    if (s.method.kind == TenderMethod.Kind.Cash) com.garnevel.core.liteui.R.string.checkout_pay_amount
                    else com.garnevel.core.liteui.R.string.checkout_received_amount,
                    money(LocalCurrencySymbol.current, s.finalTotal),
                ),
            )
        },
        // The pin pad is only offered for cash tenders.
        if (s.method.kind == TenderMethod.Kind.Cash) {
            { LitePinPad(onKey = vm::onKey, onDelete = vm::onDelete, modifier = Modifier.fillMaxSize()) }
        } else null,
    ) {
        // Tender details beneath the segments depend on the kind of the selected method.
        Spacer(Modifier.height(2.dp))
        LiteAmountDue(s.finalTotal, s.roundingAdjustment)
        // Each tab label uses the method code, or the channel name when the code is blank; tapping
        // a tab reports its index to the view model.
        LiteTenderSegments(
            s.methods.map { paymentMethodText(it.code.ifBlank { it.channel.name }, it.label) },
            s.methodIndex,
            vm::selectMethod,
        )
        when (s.method.kind) {
            // Cash shows the typed amount, the tendered value, the change and the total, plus
            // quick-tender buttons whose values come from the view model and which call
            // quickTender.
            TenderMethod.Kind.Cash -> LiteCashTender(
                s.amountText,
                s.tendered,
                s.change,
                s.finalTotal,
                vm.quickTenderValues(),
                vm::quickTender,
            )
            // Card and external tenders show only the total, with no input.
            TenderMethod.Kind.Card -> LiteCardTender(s.finalTotal)
            // The QR payload, stored image id, base URL and token are all passed on, so the QR
            // view can pick how to show the code.
            TenderMethod.Kind.Qr -> LiteQrPay(
                s.method.label,
                s.finalTotal,
                s.method.qrPayload,
                s.method.qrImageStoreId,
                vm.qrBaseUrl,
                onOpenPayments,
                vm.qrToken,
            )
            TenderMethod.Kind.External -> LiteExternalTender(s.method.label, s.finalTotal)
        }
    }
}

/**
 * Payment-complete screen: change due, receipt number and call number, with the completion
 * receipt summary and its actions when a completed receipt is available.
 */
@Composable
private fun PaymentComplete(
    state: CheckoutUiState,
    onDone: () -> Unit,
    onPrint: (suspend () -> Unit)? = null,
) {
    // Arguments are positional, so their order must match LiteSaleDone's parameters.
    LiteSaleDone(
        state.changeDue,
        state.receiptNo,
        onDone,
        state.callNo,
        false,
        {
            // The summary and the receipt actions render only when a completed receipt exists;
            // otherwise their slots stay empty.
            state.completedReceipt?.let { LiteReceiptSummary(it) }
        },
        {
            // The last argument is true only for cash tenders.
            state.completedReceipt?.let { LiteReceiptActions(it, onPrint) }
        },
        state.finalTotal,
        paymentMethodText(state.method.code.ifBlank { state.method.channel.name }, state.method.label),
        state.method.kind == TenderMethod.Kind.Cash,
    )
}

/** Currency symbol followed by the amount formatted with the current money decimal places. */
@Composable
private fun money(symbol: String, amount: BigDecimal): String =
    "$symbol${NumberFormats.money(amount, LocalMoneyDecimalPlaces.current)}"
