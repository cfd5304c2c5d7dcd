/*
 * Renders the checkout flow from the view model's state and sends user actions back to it. Once
 * the state reports the sale as completed, it shows the completion view instead of the checkout
 * layout. Otherwise the lite checkout layout is filled as follows: the tender method's kind picks
 * the body, whether a keypad is shown and the wording of the pay label. A missing merchant QR
 * swaps the pay bar for an action that opens the payment settings.
 */
package com.garnevel.coffee.lite.ui.checkout

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.coffee.lite.R
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.liteui.LiteCheckout
import com.garnevel.core.liteui.LitePinPad
import com.garnevel.core.liteui.LiteReceiptActions
import com.garnevel.core.liteui.LiteReceiptSummary
import com.garnevel.core.liteui.LiteTenderSegments
import com.garnevel.core.liteui.LiteAmountDue
import com.garnevel.core.liteui.LiteCardTender
import com.garnevel.core.liteui.LiteCashTender
import com.garnevel.core.liteui.LiteExternalTender
import com.garnevel.core.liteui.LitePayActionBar
import com.garnevel.core.liteui.LiteQrMissingAction
import com.garnevel.core.liteui.LiteQrPay
import com.garnevel.core.liteui.LiteSaleDone
import com.garnevel.core.posui.receipts.paymentMethodText
import java.math.BigDecimal

/** Binds checkout state and actions to the lite checkout layout; shows the completion screen once the sale is done. */
@Composable
public fun CheckoutScreen(
    vm: CheckoutViewModel,
    onDone: () -> Unit,
    onBack: () -> Unit = {},
    onOpenPayments: () -> Unit = {},
) {
    // Each new state value triggers recomposition. Collection follows the lifecycle, so it stops
    // while the screen is not at least started.
    val s by vm.state.collectAsStateWithLifecycle()
    // Completion takes priority over every other flag. The early return keeps the checkout layout
    // from being composed at all.
    if (s.completed) {
        PaymentComplete(s, onDone, vm::printCompletedReceipt)
        return
    }

    LiteCheckout(
        title = stringResource(R.string.checkout_title),
        onBack = onBack,
        bottomBar = {
            if (s.missingMerchantQr) {
                // While the merchant QR is missing, no pay action is offered, only a path to the
                // payment settings.
                LiteQrMissingAction(onOpenPayments = onOpenPayments)
            } else {
                // Both callbacks read the delegated state again when tapped, so a QR flag that
                // turns on after composition still routes to the payment settings. The print
                // action passes true to confirm and the plain pay action passes false.
                LitePayActionBar(
                    enabled = s.canConfirm,
                    busy = s.busy,
                    hasPrinter = vm.hasReceiptPrinter,
                    allowNoSlip = vm.allowCheckoutWithoutReceipt,
                    onPayPrint = {
                        if (s.missingMerchantQr) onOpenPayments() else vm.confirm(true)
                    },
                    onPay = {
                        if (s.missingMerchantQr) onOpenPayments() else vm.confirm(false)
                    },
                    secondaryLabel = stringResource(
                        if (s.method.kind == TenderMethod.Kind.Cash) com.garnevel.core.liteui.R.string.checkout_pay_amount
                        else com.garnevel.core.liteui.R.string.checkout_received_amount,
                        money(LocalCurrencySymbol.current, s.finalTotal),
                    ),
                )
            }
        },
        keypad = if (s.method.kind == TenderMethod.Kind.Cash) {
            { LitePinPad(vm::onKey, vm::onDelete, Modifier.fillMaxSize()) }
        } else null,
    ) {
        // Adds a small gap above the amount due.
        Spacer(Modifier.height(2.dp))
        LiteAmountDue(s.finalTotal, s.roundingAdjustment)
        // Each label uses the method's code, or its channel name when the code is blank, the same
        // rule the completion view uses for the paid-by text.
        LiteTenderSegments(
            labels = s.methods.map { method ->
                paymentMethodText(method.code.ifBlank { method.channel.name }, method.label)
            },
            selected = s.methodIndex,
            onSelect = vm::selectMethod,
        )
        // The cases cover each kind handled here. Only cash gets the keypad above, whose digit and
        // delete keys edit the tendered amount shown in this body.
        when (s.method.kind) {
            TenderMethod.Kind.Cash -> LiteCashTender(s.amountText, s.tendered, s.change, s.finalTotal, vm.quickTenderValues(), vm::quickTender)
            TenderMethod.Kind.Card -> LiteCardTender(s.finalTotal)
            // The view model supplies the base URL and token, and the selected method supplies the
            // payload and stored image id.
            TenderMethod.Kind.Qr -> LiteQrPay(
                label = s.method.label,
                total = s.finalTotal,
                payload = s.method.qrPayload,
                imageStoreId = s.method.qrImageStoreId,
                baseUrl = vm.qrBaseUrl,
                onOpenPayments = onOpenPayments,
                token = vm.qrToken,
            )
            TenderMethod.Kind.External -> LiteExternalTender(s.method.label, s.finalTotal)
        }
    }
}

/**
 * Prefixes the currency symbol with no separator, using the decimal places from the current
 * composition.
 */
@Composable
private fun money(symbol: String, amount: BigDecimal): String =
    symbol + NumberFormats.money(amount, LocalMoneyDecimalPlaces.current)

/**
 * The receipt summary and receipt actions appear only when the state holds a completed receipt.
 * The print callback is passed through to the receipt actions unchanged.
 */
@Composable
private fun PaymentComplete(
    state: CheckoutUiState,
    onDone: () -> Unit,
    onPrint: (suspend () -> Unit)? = null,
) {
    // The change-related flag is true only for cash tenders.
    LiteSaleDone(
        changeDue = state.changeDue,
        receiptNo = state.receiptNo,
        onDone = onDone,
        callNo = state.callNo,
        false,
        paid = state.finalTotal,
        paidBy = paymentMethodText(state.method.code.ifBlank { state.method.channel.name }, state.method.label),
        cash = state.method.kind == TenderMethod.Kind.Cash,
        extra = { state.completedReceipt?.let { invoice -> LiteReceiptSummary(invoice) } },
        actions = { state.completedReceipt?.let { invoice -> LiteReceiptActions(invoice, onPrint) } },
    )
}
