package com.garnevel.fullservice.lite.ui.checkout

import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.Uuid7
import com.garnevel.core.posui.printing.PrinterMode
import com.garnevel.core.posui.printing.PrinterTarget
import com.garnevel.core.posui.printing.resolvePrinterTarget
import com.garnevel.feature.checkout.CartLineInput
import com.garnevel.feature.checkout.ChargedSale
import com.garnevel.feature.checkout.TableOrders
import com.garnevel.feature.checkout.TenderInput
import com.garnevel.feature.checkout.TicketAssembler
import com.garnevel.fullservice.lite.di.AppContainer
import com.garnevel.fullservice.lite.ui.pos.PosViewModel
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pure transition for the calculator pad's keys.
 *
 * Digits are appended at the end; a lone "0" is replaced by the first digit typed.
 */
fun appendCheckoutMoneyKey(current: String, key: String): String =
    when (key) {
        "." -> when {
            "." in current -> current   // one decimal point, ever
            // A leading point becomes "0." so the text always starts with a digit.
            current.isEmpty() -> "0."
            else -> "$current."
        }
        else -> {
            // Never exceed two decimal places.
            val dot = current.indexOf('.')
            // Two decimals already typed, e.g. "12.34" (5 - 2 = 3): the key is dropped.
            if (dot >= 0 && current.length - dot > 2) current else
                if (current == "0") key else current + key
        }
    }

/**
 * Checkout / payment flow: tender method, keypad amount entry, change, quick-tender,
 * sale completion with kitchen dispatch, and optional ticket printing.
 */
class CheckoutViewModel(private val container: AppContainer) {

    /** True when a receipt printer is available at checkout (system print or a resolved printer target). */
    val hasReceiptPrinter: Boolean = run {
        val sel = container.printerSelection()
        // System print counts as available without resolving a printer target.
        sel.mode == PrinterMode.SystemPrint ||
            resolvePrinterTarget(sel, SunmiPrinterConnection.isSunmiDevice()) != PrinterTarget.None
    }

    /** Whether the sale may be finished without a receipt. */
    val allowCheckoutWithoutReceipt: Boolean = container.allowsCheckoutWithoutReceipt()

    /** Provisioning token and base URL for the QR code; empty when the device has no credentials. */
    val qrToken: String get() = container.provisioningStore.credentials()?.token.orEmpty()
    val qrBaseUrl: String get() = container.provisioningStore.credentials()?.baseUrl.orEmpty()

    private val pos: PosViewModel = container.posViewModel

    // Seed with the locally stored payment types; when none are stored (or reading
    // them fails), load the available ones in the background.
    private val localPaymentTypes: List<PaymentType> =
        runCatching { container.paymentTypeStore.tenders() }.getOrDefault(emptyList())

    private val _state = MutableStateFlow(
        CheckoutUiState(
            total = pos.state.value.total,
            itemCount = pos.state.value.itemCount,
            methods = TenderMethods.compose(localPaymentTypes),
            country = container.country.value,
            moneySettings = container.moneySettings.value,
        )
    )
    val state: StateFlow<CheckoutUiState> = _state.asStateFlow()

    init {
        if (localPaymentTypes.isEmpty()) {
            container.scope.launch {
                val remote = container.availablePaymentTypes()
                if (remote.isNotEmpty()) {
                    // The index is reset because the method list is replaced, and the previous
                    // index may be out of range for the new list.
                    _state.update { s -> s.copy(methods = TenderMethods.compose(remote), methodIndex = 0) }
                }
            }
        }
    }

    /** Next multiples of 5, 10 and 50 above the total. */
    fun quickTenderValues(): List<BigDecimal> {
        val total = _state.value.finalTotal
        // The quick values are computed from the whole part of the total. For a total of 12.30 the
        // whole part is 12, giving 15, 20 and 50. For a total of 40 they are 45, 50 and 50, and
        // distinct leaves 45 and 50.
        val whole = total.setScale(0, RoundingMode.FLOOR).toLong()
        return listOf(5L, 10L, 50L)
            .map { base -> val q = whole / base; BigDecimal.valueOf((q + 1) * base) }
            .filter { it > total }
            .distinct()
            .take(3)
    }

    /**
     * An index outside the method list leaves the state unchanged.
     */
    fun selectMethod(index: Int) = _state.update { s ->
        if (index in s.methods.indices) s.copy(methodIndex = index) else s
    }

    fun onKey(k: String) = _state.update { s ->
        s.copy(amountText = appendCheckoutMoneyKey(s.amountText, k))
    }

    /**
     * Deleting from an empty amount leaves it empty.
     */
    fun onDelete() = _state.update { it.copy(amountText = it.amountText.dropLast(1)) }
    fun quickTender(value: BigDecimal) = _state.update { it.copy(amountText = value.toPlainString()) }

    suspend fun printCompletedReceipt() {
        // When no sale has completed, there is nothing to reprint.
        val r = _state.value.completedReceipt ?: return
        withContext(Dispatchers.IO) { container.reprintReceipt(r) }
    }

    fun qrPayload() = _state.value.method.qrPayload

    /**
     * Confirm the sale: charge → receipt+ticket persist, kitchen dispatch, takeaway
     * completion when a table session is active. Marks completed, clears the active
     * table and triggers a drain. [print] prints the customer ticket via the receipt pathway.
     */
    fun confirm(print: Boolean) {
        // Confirmation works from this snapshot, so keypad edits made while the charge runs never
        // change the amounts charged or the change shown.
        val snapshot = _state.value
        if (!snapshot.canConfirm) return
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val charged = runCatching { withContext(Dispatchers.IO) { charge(snapshot) } }
                .getOrElse { _ -> _state.update { s -> s.copy(busy = false) }; return@launch }
            if (print) {
                withContext(Dispatchers.IO) {
                    // A failed print does not stop the sale from completing.
                    runCatching { container.printTicketReceipt(charged.ticket) }
                }
            }
            _state.update {
                it.copy(
                    busy = false,
                    completed = true,
                    receiptNo = charged.receipt.no,
                    completedReceipt = charged.receipt,
                    callNo = charged.ticket.callNo,
                    changeDue = snapshot.change,
                )
            }
            // The active table is cleared only after the completed state has been published.
            pos.clearActiveTable()
            container.triggerDrain()
        }
    }

    private fun charge(snapshot: CheckoutUiState): ChargedSale {
        val till = container.currentTill
        val cartInputs = pos.state.value.cart.map { line ->
            CartLineInput(
                productId = line.productId, quantity = line.quantity, unitPrice = line.unitPrice,
                discount = line.discount,
                code = line.code, description = line.description, productCategory = line.productCategory, costPrice = line.costPrice,
                addOnItems = line.addOnItems, varianceCodes = line.varianceCodes,
                isTakeaway = pos.state.value.takeawayLabel != null,
            )
        }
        // When the till has no stored ticket yet, the assembler receives an empty list instead of
        // null.
        val maxTicket = listOfNotNull(container.salesStore.maxTicketNoForTill(till.salesTillId))
        var ticket = TicketAssembler.assemble(
            till, cartInputs, maxTicket, OffsetDateTime.now(), { Uuid7.next() },
            ticketId = pos.activeTableTicketId,
            customerId = EMPTY_UUID, customerName = "",
        )

        // Resolve the takeaway table session, if any; without one the sale is
        // charged and persisted directly.
        val session = pos.prepareTakeaway(pos.activeTableTicketId ?: ticket.ticketId)
        val tableReference = pos.state.value.activeTable?.let { TableOrders.referenceFor(it) }
        ticket = ticket.copy(
            ticketId = pos.activeTableTicketId ?: ticket.ticketId,
            callNo = session?.callNo,
            reference = tableReference,
            tableSessionId = session?.tableSessionId,
            customerName = session?.notes ?: "",
            delivery = if (session != null) DeliveryOptions.PickUp else null,
        )

        val bc = snapshot.method
        // Cash tenders at least the total; other methods tender exactly the total.
        val tendered = if (bc.kind == TenderMethod.Kind.Cash) snapshot.tendered.max(snapshot.finalTotal) else snapshot.finalTotal
        val tenders = listOf(
            TenderInput(
                amount = snapshot.finalTotal,
                tendered = tendered,
                paymentTypeId = bc.paymentTypeId,
                name = if (bc.kind == TenderMethod.Kind.External || bc.paymentTypeId != EMPTY_UUID) bc.label else bc.channel.name,
                code = bc.code.ifBlank { bc.label.uppercase() },
                channel = bc.channel,
            )
        )
        val sale = container.saleBuilder.finalizeCharge(ticket, till, tenders, roundingAdjustment = snapshot.roundingAdjustment)
        // Dispatch the lines to the kitchens and stamp the resulting kitchen orders on the ticket.
        val kots = container.dispatchToKitchens(sale.ticket, pos.state.value.activeTable)
        // The kitchen orders come from dispatching the finalized ticket, not the assembled one.
        val stamped = sale.ticket.copy(items = kots)
        // Sales with a table session are completed through the takeaway lifecycle;
        // all others are persisted directly.
        if (session != null) {
            container.takeawayLifecycle.complete(session, stamped, sale.receipt, till, OffsetDateTime.now())
        } else {
            container.chargedSaleWriter.persistChargedSale(stamped, sale.receipt, till, OffsetDateTime.now())
        }
        // The returned sale carries the ticket stamped with kitchen orders, so any printed ticket
        // includes them.
        return sale.copy(ticket = stamped)
    }
}
