package com.garnevel.qsr.lite.ui.checkout

import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Uuid7
import com.garnevel.core.posui.printing.PrinterMode
import com.garnevel.core.posui.printing.PrinterTarget
import com.garnevel.core.posui.printing.resolvePrinterTarget
import com.garnevel.feature.checkout.CartLineInput
import com.garnevel.feature.checkout.ChargedSale
import com.garnevel.feature.checkout.TenderInput
import com.garnevel.feature.checkout.TicketAssembler
import com.garnevel.feature.checkout.withCounterServiceMode
import com.garnevel.qsr.lite.di.AppContainer
import java.time.OffsetDateTime
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Applies one keypad keystroke to the checkout cash amount. Bare digits strip a
 * leading zero; the decimal point allows at most two fraction digits and seeds
 * "0." when typed on an empty field.
 */
fun appendCheckoutMoneyKey(
    current: String,
    key: String,
): String =
    when (key) {
        "." ->
            when {
                "." in current -> current
                current.isEmpty() -> "0."
                else -> "$current."
            }
        else -> {
            val dot = current.indexOf('.')
            when {
                // length - dot counts the dot plus fraction digits: "12.3" gives 2, so "12.34" is
                // accepted; "12.34" gives 3, so further digits are ignored.
                dot < 0 || current.length - dot <= 2 ->
                    if (current == "0") key else current + key
                else -> current
            }
        }
    }

/**
 * Checkout for the active Register order: method selection, amount entry, charging and
 * receipt printing.
 *
 * The sale is committed through the container's queue orders; on success the active order is
 * cleared and a drain is triggered.
 *
 * The method tiles are composed from the available
 * [com.garnevel.core.model.PaymentType] entries.
 */
class CheckoutViewModel(private val container: AppContainer) {
    /** Whether a receipt can be printed on this device. */
    val hasReceiptPrinter: Boolean = run {
        // System printing counts as a receipt printer without resolving a hardware target.
        val selection = container.printerSelection()
        selection.mode == PrinterMode.SystemPrint ||
            resolvePrinterTarget(selection, SunmiPrinterConnection.isSunmiDevice()) != PrinterTarget.None
    }

    /** Org policy: complete an order without printing a receipt. */
    val allowCheckoutWithoutReceipt: Boolean = container.allowsCheckoutWithoutReceipt()

    private val pos = container.posViewModel

    /**
     * A failing store counts as having no local types, which triggers the fallback in init.
     */
    private val localPaymentTypes = runCatching { container.paymentTypeStore.tenders() }
        .getOrDefault(emptyList())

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
        // Fall back to the container's available payment types only when no local ones exist.
        if (localPaymentTypes.isEmpty()) {
            container.scope.launch {
                val tenders = container.availablePaymentTypes()
                if (tenders.isNotEmpty()) {
                    // The index is reset because the old index pointed into the previous method
                    // list.
                    _state.update { it.copy(methods = TenderMethods.compose(tenders), methodIndex = 0) }
                }
            }
        }
    }

    /** Auth token for the QR encoder, or empty when no credentials are stored. */
    val qrToken: String
        get() = container.provisioningStore.credentials()?.token ?: ""

    /** Base URL embedded in each QR code, or empty when no credentials are stored. */
    val qrBaseUrl: String
        get() = container.provisioningStore.credentials()?.baseUrl ?: ""

    /** Quick-tender denominations for the keypad row: the next multiples of 5, 10 and 50
     *  strictly above the final total, distinct, at most three; e.g. due 13.80 → 15 · 20 · 50. */
    fun quickTenderValues(): List<java.math.BigDecimal> {
        val total = _state.value.finalTotal
        // The total is floored so each multiple is the next one above it. For 13.80, due is 13,
        // giving 15, 20 and 50. For exactly 15.00, due is 15, giving 20, 20 and 50, which the
        // filter and distinct reduce to 20 · 50.
        val due = total.setScale(0, java.math.RoundingMode.FLOOR).toLong()
        return listOf(5L, 10L, 50L)
            .map { multiple ->
                java.math.BigDecimal.valueOf((due / multiple + 1) * multiple)
            }
            .filter { it > total }
            .distinct()
            .take(3)
    }

    /** The QR payload of the selected method. */
    fun qrPayload(): String? = _state.value.method.qrPayload

    /**
     * An out-of-range index leaves the selection unchanged.
     */
    fun selectMethod(index: Int) = _state.update { s ->
        if (index in s.methods.indices) s.copy(methodIndex = index) else s
    }
    fun onKey(k: String) = _state.update { it.copy(amountText = appendCheckoutMoneyKey(it.amountText, k)) }
    /**
     * Deleting from empty text leaves it empty.
     */
    fun onDelete() = _state.update { it.copy(amountText = it.amountText.dropLast(1)) }
    fun quickTender(value: java.math.BigDecimal) = _state.update {
        it.copy(amountText = value.toPlainString())
    }

    /**
     * Reprints the completed sale's receipt, if any.
     */
    suspend fun printCompletedReceipt() {
        val receipt = _state.value.completedReceipt ?: return
        withContext(Dispatchers.IO) {
            container.reprintReceipt(receipt)
        }
    }

    /** confirm charges, commits, optionally prints, then returns to the Register. */
    fun confirm(print: Boolean) {
        // The state is captured once, so keys pressed while the charge runs cannot change the
        // amount charged or the change shown afterwards.
        val snapshot = _state.value
        if (!snapshot.canConfirm) return
        _state.update { it.copy(busy = true, failed = false) }
        container.scope.launch {
            try {
                val sale = withContext(Dispatchers.IO) { charge(snapshot) }
                if (print) {
                    withContext(Dispatchers.IO) {
                        // The sale is already committed here, so a print failure is swallowed and
                        // the order still completes.
                        runCatching { container.printTicketReceipt(sale.ticket) }
                    }
                }
                _state.update {
                    it.copy(
                        busy = false,
                        completed = true,
                        receiptNo = sale.receipt.no,
                        completedReceipt = sale.receipt,
                        changeDue = snapshot.change,
                        callNo = sale.ticket.callNo,
                    )
                }
                // Return the cashier to a fresh Register.
                pos.clearActiveOrder()
                // The drain runs only after the sale is committed and the order is cleared.
                container.triggerDrain()
            } catch (_: Exception) {
                // Any exception from charging lands here before the active order is cleared, so
                // the cart stays in place for another attempt.
                _state.update { it.copy(busy = false, failed = true) }
            }
        }
    }

    private fun charge(snapshot: CheckoutUiState): ChargedSale {
        val till = container.currentTill
        val cart = pos.state.value.cart.map { line ->
            CartLineInput(
                productId = line.productId,
                quantity = line.quantity,
                unitPrice = line.unitPrice,
                discount = line.discount,
                code = line.code,
                description = line.description,
                productCategory = line.productCategory,
                costPrice = line.costPrice,
                addOnItems = line.addOnItems,
                varianceCodes = line.varianceCodes,
                isTakeaway = pos.state.value.takeaway,
            )
        }
        // When the till has no prior ticket, an empty list is passed rather than a null entry.
        val priorMax = listOfNotNull(container.salesStore.maxTicketNoForTill(till.salesTillId))
        val ticket = TicketAssembler.assemble(
            till = till,
            lines = cart,
            existingNumbers = priorMax,
            now = OffsetDateTime.now(),
            newId = { Uuid7.next() },
        )
        // Stamp the QSR queue number and re-point every line at the assigned ticket id, then mark
        // the pickup/counter fulfilment path.
        val queuedTicketId = pos.activeTicketId ?: ticket.ticketId
        val callNo = pos.state.value.activeQueue
        val queuedTicket = ticket.copy(
            ticketId = queuedTicketId,
            callNo = callNo,
            reference = "QSR pickup",
            items = ticket.items.map { it.copy(ticketId = pos.activeTicketId ?: ticket.ticketId) },
        ).withCounterServiceMode(pos.state.value.takeaway)
        val methodSnapshot = snapshot.method
        // Change is cash-only; other methods tender exactly the due balance.
        val tendered = if (methodSnapshot.kind == TenderMethod.Kind.Cash) {
            // A cash amount below the total is recorded as the total, e.g. 10.00 entered on 13.80
            // due records 13.80. Anything above is kept, leaving the change.
            snapshot.tendered.max(snapshot.finalTotal)
        } else {
            snapshot.finalTotal
        }
        // Built-in methods without a payment type are referenced by their channel name.
        val externalCardRef = if (methodSnapshot.kind != TenderMethod.Kind.External &&
            methodSnapshot.paymentTypeId == EMPTY_UUID
        ) {
            // External methods and methods with a payment type are referenced by their label
            // instead.
            methodSnapshot.channel.name
        } else {
            methodSnapshot.label
        }
        // Locale.ROOT keeps the fallback code the same whatever the device language is.
        val paymentMethodCode = methodSnapshot.code.ifBlank { methodSnapshot.label.uppercase(Locale.ROOT) }
        val sale = container.saleBuilder.finalizeCharge(
            ticket = queuedTicket,
            till = till,
            tenders = listOf(
                TenderInput(
                    amount = snapshot.finalTotal,
                    tendered = tendered,
                    paymentTypeId = methodSnapshot.paymentTypeId,
                    name = externalCardRef,
                    code = paymentMethodCode,
                    channel = methodSnapshot.channel,
                ),
            ),
            roundingAdjustment = snapshot.roundingAdjustment,
        )
        // Commit the charged sale through the queue orders.
        container.queueOrders.commitPayment(
            sale = sale,
            till = till,
            writer = container.chargedSaleWriter,
            at = OffsetDateTime.now(),
        )
        return sale
    }

}
