package com.garnevel.coffee.lite.ui.checkout

import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.coffee.lite.ui.pos.PosViewModel
import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.OrderCallChannel
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.Uuid7
import com.garnevel.core.posui.printing.PrinterMode
import com.garnevel.core.posui.printing.PrinterTarget
import com.garnevel.core.posui.printing.resolvePrinterTarget
import com.garnevel.feature.checkout.CallNumberSequencer
import com.garnevel.feature.checkout.CartLineInput
import com.garnevel.feature.checkout.ChargedSale
import com.garnevel.feature.checkout.TenderInput
import com.garnevel.feature.checkout.TicketAssembler
import com.garnevel.feature.checkout.withCounterServiceMode
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Append one number-pad digit to the cash-tendered string. Treats the text as money: a lone `.`
 * first becomes `0.`, a second `.` is ignored, and at most 2 decimal places are accepted.
 */
internal fun appendCheckoutMoneyKey(current: String, key: String): String {
    if (key == ".") {
        if ("." in current) return current                            // only one decimal point
        return if (current.isEmpty()) "0." else "$current."
    }
    val dot = current.indexOf('.')
    // For "12.34" the dot is at 2, so 5 − 2 = 3 and a third decimal is refused.
    if (dot >= 0 && current.length - dot > 2) return current          // max 2 decimal places
    // "0" then "5" gives "5", while "0." keeps its zero.
    return if (current == "0") key else current + key                 // "0" → digit (no leading zero)
}

/**
 * Checkout screen model. Reads the cart from [PosViewModel], collects the tender
 * and, on confirm, charges the sale, dispatches it to the kitchens, persists it
 * and optionally prints the receipt. See [CheckoutUiState] for the screen state.
 */
class CheckoutViewModel internal constructor(internal val container: AppContainer) {

    /** True when a receipt printer is available (system print or a resolvable printer target). */
    val hasReceiptPrinter: Boolean = run {
        val selection = container.printerSelection()
        // System print counts as a receipt printer without resolving a target.
        selection.mode == PrinterMode.SystemPrint ||
            resolvePrinterTarget(selection, SunmiPrinterConnection.isSunmiDevice()) != PrinterTarget.None
    }

    /** Whether checkout may be completed without printing a receipt. */
    val allowCheckoutWithoutReceipt: Boolean = container.allowsCheckoutWithoutReceipt()

    /** The shared POS model whose cart the confirm charges. */
    internal val pos: PosViewModel = container.posViewModel

    /**
     * A failing store read counts as no local tenders, which starts the background load below.
     */
    private val localPaymentTypes: List<PaymentType> = runCatching { container.paymentTypeStore.tenders() }.getOrDefault(emptyList())
    private val _state = MutableStateFlow(
        CheckoutUiState(
            total = pos.state.value.total,
            itemCount = pos.state.value.itemCount,
            methods = TenderMethods.compose(localPaymentTypes),
            country = container.country.value,
            moneySettings = container.moneySettings.value,
        ),
    )
    val state: StateFlow<CheckoutUiState> = _state.asStateFlow()

    init {
        // No locally stored tenders: load the available payment types in the background.
        if (localPaymentTypes.isEmpty()) {
            container.scope.launch {
                val tenders = container.availablePaymentTypes()
                if (tenders.isNotEmpty()) {
                    // The method list is replaced, so the index is reset to stay within it.
                    _state.update { it.copy(methods = TenderMethods.compose(tenders), methodIndex = 0) }
                }
            }
        }
    }

    // — Method carousel —
    fun selectMethod(index: Int) = _state.update {
        // Out-of-range indexes leave the state unchanged.
        if (index in it.methods.indices) it.copy(methodIndex = index) else it
    }

    // — Numpad —
    fun onKey(k: String) = _state.update { it.copy(amountText = appendCheckoutMoneyKey(it.amountText, k)) }
    /**
     * Deleting from an empty amount leaves it empty.
     */
    fun onDelete() = _state.update { it.copy(amountText = it.amountText.dropLast(1)) }
    fun quickTender(value: BigDecimal) = _state.update { it.copy(amountText = value.toPlainString()) }

    // — QR sheet: the payload of the selected method —
    fun qrPayload(): String = _state.value.method.qrPayload

    /** Token and base URL from this device's provisioning credentials; empty when there are none. */
    val qrToken: String get() = container.provisioningStore.credentials()?.token.orEmpty()
    val qrBaseUrl: String get() = container.provisioningStore.credentials()?.baseUrl.orEmpty()

    // — Quick-tender shortcuts: next multiples of 5/10/50 above the total —
    fun quickTenderValues(): List<BigDecimal> {
        val total = _state.value.finalTotal
        // Flooring first makes each shortcut a whole-number step above the total. For 12.40 this
        // gives 15, 20 and 50; for 45.00 it gives 50, 50 and 100, which distinct reduces to 50 and
        // 100.
        val whole = total.setScale(0, RoundingMode.FLOOR).toLong()
        return listOf(5L, 10L, 50L)
            .map { m -> BigDecimal.valueOf(((whole / m) + 1) * m) }
            .filter { it > total }
            .distinct()
            .take(3)
    }

    /** Confirm: charges and persists the sale, prints the receipt when [print] is set,
     *  then marks checkout complete and clears the cart. */
    fun confirm(print: Boolean) {
        // The snapshot is taken before launching, so edits made while submitting do not change the
        // tender being charged.
        val snap = _state.value
        if (!snap.canConfirm) return
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val sale = try {
                withContext(Dispatchers.IO) { charge(snap) }
            } catch (e: Exception) {
                _state.update { it.copy(busy = false) }
                if (e is CancellationException) throw e
                return@launch
            }
            if (print) {
                withContext(Dispatchers.IO) {
                    // A failed print is swallowed because the sale is already charged and
                    // persisted, so checkout still completes.
                    runCatching { container.printTicketReceipt(sale.ticket) }
                }
            }
            _state.update {
                it.copy(
                    busy = false,
                    completed = true,
                    receiptNo = sale.receipt.no,
                    completedReceipt = sale.receipt,
                    callNo = sale.ticket.callNo,
                    changeDue = snap.change,
                )
            }
            // The cart is cleared only after the charge returned; if charge throws, this is never
            // reached and the cart stays intact.
            pos.clearCart()
            container.triggerDrain()
        }
    }

    suspend fun printCompletedReceipt() {
        // Does nothing until a sale has completed.
        val sale = _state.value.completedReceipt ?: return
        withContext(Dispatchers.IO) { container.reprintReceipt(sale) }
    }

    internal fun charge(snap: CheckoutUiState): ChargedSale {
        val till = container.currentTill
        // The cart is read from the POS model when the charge runs, not from the snapshot, which
        // only supplies tender and totals.
        val cart = pos.state.value.cart
        val lines = cart.map {
            CartLineInput(
                productId = it.productId,
                quantity = it.quantity,
                unitPrice = it.unitPrice,
                discount = it.discount,
                code = it.code,
                description = it.description,
                productCategory = it.productCategory,
                costPrice = it.costPrice,
                addOnItems = it.addOnItems,
                varianceCodes = it.varianceCodes,
                isTakeaway = pos.state.value.takeaway,
            )
        }
        // Counter call number from the call numbers already used on this till.
        val assembled = TicketAssembler.assemble(
            till,
            lines,
            existingNumbers = listOfNotNull(container.salesStore.maxTicketNoForTill(till.salesTillId)),
            now = OffsetDateTime.now(),
            newId = { Uuid7.next() },
        ).copy(
            callNo = CallNumberSequencer.nextCallNo(
                container.salesStore.callNosForTill(till.salesTillId),
                OrderCallChannel.Counter,
            ),
        ).withCounterServiceMode(pos.state.value.takeaway)
        val m = snap.method
        // Cash records at least the amount due as tendered, so a short entry never goes below the
        // total; other methods always tender exactly the total.
        val tendered = if (m.kind == TenderMethod.Kind.Cash) snap.tendered.max(snap.finalTotal) else snap.finalTotal
        // Built-in (non-external) methods without a payment type are named after their channel.
        val tenderName = if (m.kind != TenderMethod.Kind.External && m.paymentTypeId == EMPTY_UUID) m.channel.name else m.label
        // Locale.ROOT keeps the fallback code the same whatever the device language is.
        val tenderCode = m.code.ifBlank { m.label.uppercase(Locale.ROOT) }
        val tenders = listOf(
            TenderInput(
                snap.finalTotal,
                tendered,
                m.paymentTypeId,
                tenderName,
                tenderCode,
                m.channel,
            ),
        )
        // Finalize the charge, then dispatch the ticket's line items to the kitchens.
        val charged = container.saleBuilder.finalizeCharge(assembled, till, tenders, roundingAdjustment = snap.roundingAdjustment)
        // Line items come back from kitchen dispatch and replace the charged ones, so the
        // persisted and returned ticket both carry what dispatch produced.
        val kitchenItems = container.dispatchToKitchens(charged.ticket, null)
        val persistedTicket = charged.ticket.copy(items = kitchenItems)
        // Persist the charged ticket together with its receipt.
        container.chargedSaleWriter.persistChargedSale(persistedTicket, charged.receipt, till, OffsetDateTime.now())
        // The returned sale uses the persisted ticket, so the receipt printed after confirm
        // matches what was stored.
        return charged.copy(ticket = persistedTicket)
    }

}
