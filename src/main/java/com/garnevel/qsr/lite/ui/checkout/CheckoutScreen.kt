/*
 * Renders the checkout flow from one state stream collected off the view model. While a payment is
 * busy, a dialog that cannot be dismissed covers the screen and back presses do nothing. Once the
 * state reports completion, the payment-complete view replaces the whole checkout. Otherwise the
 * selected tender method drives the tender tabs, the tender panel and the bottom action bar. Key
 * entry, method selection, quick tender and confirm all go back to the view model, and printing
 * the completed receipt is handed down as a suspend callback.
 */
package com.garnevel.qsr.lite.ui.checkout

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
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
import com.garnevel.qsr.lite.R

import java.math.BigDecimal

/** QSR Lite checkout: amount due, tender selection, tender entry and the pay action bar.
 *  Shows the payment-complete screen once the sale has completed. */
@Composable fun CheckoutScreen(
    vm: CheckoutViewModel,
    onDone: () -> Unit,
    onBack: () -> Unit = {},
    onOpenPayments: () -> Unit = {},
) {
    // Each new state from the view model recomposes the whole screen, and collection pauses while
    // the lifecycle is below STARTED.
    val s by vm.state.collectAsStateWithLifecycle()
    BackHandler(enabled = s.busy) {}  // Back is swallowed while a payment is in progress
    // Blocking overlay while the payment is in progress.
    if (s.busy) {
        // The empty onDismissRequest means outside taps and back presses leave the dialog open. It
        // goes away only when busy turns false and recomposition stops emitting it.
        Dialog(onDismissRequest = {}) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { BusyDots() }
        }
    }
    // The early return skips LiteCheckout entirely. The busy dialog above is still emitted first,
    // so if busy and completed are both true the overlay sits on top of the completed view.
    if (s.completed) { PaymentComplete(s, onDone, vm::printCompletedReceipt); return }

    LiteCheckout(
        title = stringResource(R.string.checkout_title),
        onBack = onBack,
        bottomBar = {
            // Without a merchant QR the cashier is pointed to the payment settings instead of a Pay button.
            if (s.missingMerchantQr) {
                LiteQrMissingAction(onOpenPayments)
            } else {
                // Cash shows a "Pay" label, every other tender a "Received" label.
                val amountLabel = stringResource(
                    if (s.method.kind == TenderMethod.Kind.Cash) com.garnevel.core.liteui.R.string.checkout_pay_amount
                    else com.garnevel.core.liteui.R.string.checkout_received_amount,
                    money(LocalCurrencySymbol.current, s.finalTotal),
                )
                LitePayActionBar(
                    enabled = s.canConfirm,
                    busy = s.busy,
                    hasPrinter = vm.hasReceiptPrinter,
                    allowNoSlip = vm.allowCheckoutWithoutReceipt,
                    // The merchant QR state is checked again at tap time.
                    onPayPrint = { if (s.missingMerchantQr) onOpenPayments() else vm.confirm(true) },
                    onPay = { if (s.missingMerchantQr) onOpenPayments() else vm.confirm(false) },
                    secondaryLabel = amountLabel,
                )
            }
        },
        keypad = if (s.method.kind == TenderMethod.Kind.Cash) {
            { LitePinPad(vm::onKey, vm::onDelete, Modifier.fillMaxSize()) }
        } else null,
    ) {
        // Small fixed gap between the top bar and the amount due.
        Spacer(Modifier.height(2.dp))
        // The rounding adjustment is passed alongside the final total so the amount-due block can
        // show both.
        LiteAmountDue(s.finalTotal, s.roundingAdjustment)

        // The failure message stays in the content while the cashier can still pick another tender
        // or retry.
        if (s.failed) Text(stringResource(R.string.checkout_failed), color = MaterialTheme.colorScheme.error)

        val methods = s.methods
        // The labels keep the order of s.methods, so the index reported by LiteTenderSegments
        // lines up with methodIndex and selectMethod. A blank code falls back to the channel's
        // enum name, for example "Card" for the Card channel.
        val labels = methods.map { method -> paymentMethodText(method.code.ifBlank { method.channel.name }, method.label) }
        LiteTenderSegments(labels = labels, selected = s.methodIndex, onSelect = vm::selectMethod)

        when (s.method.kind) {
            // Cash is the only kind with typed entry. Its keypad is supplied to LiteCheckout
            // above, and its quick-tender values are fetched again from the view model on every
            // recomposition.
            TenderMethod.Kind.Cash -> LiteCashTender(
                amountText = s.amountText,
                tendered = s.tendered,
                change = s.change,
                finalTotal = s.finalTotal,
                quickTenderValues = vm.quickTenderValues(),
                onQuickTender = vm::quickTender,
            )
            TenderMethod.Kind.Card -> LiteCardTender(s.finalTotal)
            // The QR panel receives both a payload and a stored image id, plus the base URL and
            // token it needs to load that image.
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
 * This is composable only so it can read LocalMoneyDecimalPlaces. The symbol is prefixed with no
 * separating space.
 */
@Composable private fun money(symbol: String, amount: BigDecimal): String =
    symbol + NumberFormats.money(amount, LocalMoneyDecimalPlaces.current)

/** Payment-complete screen: change due, receipt number, order number, the completed receipt's
 *  summary and its receipt actions. */
@Composable fun PaymentComplete(state: CheckoutUiState, onDone: () -> Unit, onPrint: (suspend () -> Unit)? = null) {
    // The same blank-code fallback as the tender tabs, so the completed screen names the method
    // the same way.
    val methodLabel = paymentMethodText(state.method.code.ifBlank { state.method.channel.name }, state.method.label)
    // The unnamed false goes to LiteSaleDone's fifth parameter, which is legal because the
    // preceding named arguments sit in their own positions. The summary and actions slots render
    // nothing when completedReceipt is null.
    LiteSaleDone(
        changeDue        = state.changeDue,
        receiptNo        = state.receiptNo,
        onDone           = onDone,
        callNo           = state.callNo,
        false,
        paid             = state.finalTotal,
        paidBy           = methodLabel,
        cash             = state.method.kind == TenderMethod.Kind.Cash,
        extra            = { state.completedReceipt?.let { LiteReceiptSummary(it) } },
        actions          = { state.completedReceipt?.let { LiteReceiptActions(it, onPrint) } },
    )
}

/** Three dots shown in the blocking overlay while a payment is being committed. */
@Composable
private fun BusyDots() {
    // Three primary-colored 12 dp circles, 8 dp apart and static.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        repeat(3) {
            Box(Modifier.size(12.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
        }
    }
}
