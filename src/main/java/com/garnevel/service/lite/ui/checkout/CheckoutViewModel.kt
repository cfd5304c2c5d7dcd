package com.garnevel.service.lite.ui.checkout

import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.Uuid7
import com.garnevel.core.posui.printing.PrinterMode
import com.garnevel.core.posui.printing.PrinterTarget
import com.garnevel.core.posui.printing.resolvePrinterTarget
import com.garnevel.feature.checkout.TenderInput
import com.garnevel.feature.checkout.TicketAssembler
import com.garnevel.service.lite.di.AppContainer
import com.garnevel.service.lite.domain.ServiceCartState
import com.garnevel.service.lite.domain.ServiceTicketStamp
import com.garnevel.service.lite.ui.sell.SellViewModel
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Appends a digit (or ".") to a money keypad string: one decimal point max and at most 2
 * decimal places, and a lone "0" is replaced by the next digit.
 */
fun appendCheckoutMoneyKey(current: String, key: String): String = when {
    key == "." -> if ("." in current) current else if (current.isEmpty()) "0." else "$current."
    // 2 decimal places max
    "." in current && current.substringAfter(".").length >= 2 -> current
    // Checked after the "." case, so "0" then "." gives "0." while "0" then "5" gives "5".
    current == "0" -> key
    else -> current + key
}

class CheckoutViewModel(private val container: AppContainer) {
    /** True when a receipt can be printed: system print or a resolved printer target. */
    val hasReceiptPrinter: Boolean
    /** Whether checkout may complete without a receipt. */
    val allowCheckoutWithoutReceipt: Boolean
    private val sell: SellViewModel
    private val _state: MutableStateFlow<CheckoutUiState>
    val state: StateFlow<CheckoutUiState>

    private val localPaymentTypes: List<PaymentType>

    init {
        val selection = container.printerSelection()
        hasReceiptPrinter = selection.mode == PrinterMode.SystemPrint ||
            resolvePrinterTarget(selection, SunmiPrinterConnection.isSunmiDevice()) != PrinterTarget.None
        allowCheckoutWithoutReceipt = container.allowsCheckoutWithoutReceipt()
        sell = container.sellViewModel
        // If reading the stored tenders fails, the list is treated as empty, which starts the
        // background load below.
        localPaymentTypes = runCatching { container.paymentTypeStore.tenders() }.getOrDefault(emptyList())
        _state = MutableStateFlow(
            sell.state.value.let { sellState ->
                // Providers already on the ticket come first.
                val onTicket = sellState.cart.lines.mapNotNull { line -> line.serviceProviderId }.toSet()
                // sortedBy is stable, so providers keep their snapshot order within each group.
                val providers = sellState.snapshot.providers.sortedBy { if (it.employeeId in onTicket) 0 else 1 }
                CheckoutUiState(
                    sellState.payable,
                    sellState.cart.total,
                    sellState.cart.tipAmount,
                    sellState.cart.tipEmployeeId,
                    providers,
                    sellState.cart.itemCount,
                    TenderMethods.compose(localPaymentTypes),
                    country = container.country.value,
                    moneySettings = container.moneySettings.value,
                )
            }
        )
        state = _state.asStateFlow()
        // No locally stored tenders: load the available payment types in the background.
        if (localPaymentTypes.isEmpty()) {
            container.scope.launch {
                val types = container.availablePaymentTypes()
                if (types.isNotEmpty()) {
                    // The method list is replaced here, so the selection goes back to the first
                    // entry to keep it in range.
                    _state.update { it.copy(methods = TenderMethods.compose(types), methodIndex = 0) }
                }
            }
        }
    }

    /** Quick-tender chips: the next round amounts (multiples of 5, 10, 50) above the total. */
    fun quickTenderValues(): List<BigDecimal> {
        val total = _state.value.finalTotal
        val units = longArrayOf(5L, 10L, 50L)
        return units
            .map { step -> BigDecimal.valueOf((total.setScale(0, RoundingMode.FLOOR).toLong() / step + 1L) * step) }
            .filter { it > total }.distinct().take(3)
    }

    /** Provisioned device token and base URL for the QR payload; empty when not provisioned. */
    val qrToken: String get() = container.provisioningStore.credentials()?.token ?: ""
    /**
     * Empty when the device holds no provisioning credentials.
     */
    val qrBaseUrl: String get() = container.provisioningStore.credentials()?.baseUrl.orEmpty()

    fun qrPayload(): String = _state.value.method.qrPayload

    /**
     * An index outside the current method list leaves the state unchanged.
     */
    fun selectMethod(index: Int) { _state.update { s -> if (index in 0 until s.methods.size) s.copy(methodIndex = index) else s } }

    /** Numeric keypad entry into the tendered amount text. */
    fun onKey(k: String) { _state.update { s -> s.copy(amountText = appendCheckoutMoneyKey(s.amountText, k)) } }
    fun onDelete() { _state.update { s -> s.copy(amountText = s.amountText.dropLast(1)) } }
    fun quickTender(value: BigDecimal) { _state.update { s -> s.copy(amountText = value.toPlainString()) } }

    /** Thin wrapper so the tip screen delegates up (the single source of truth
     *  is the cart in [sell]). */
    fun setTip(amount: BigDecimal, employeeId: UUID?) {
        sell.setTip(amount, employeeId)
        // The tip is read back from the cart rather than taken from the arguments, and payable is
        // rebuilt as bill plus that tip.
        val cart = sell.state.value.cart
        _state.update { s ->
            s.copy(total = s.bill.add(cart.tipAmount), tipAmount = cart.tipAmount, tipEmployeeId = cart.tipEmployeeId)
        }
    }

    /** Prints the completed sale's receipt, if any, on the IO dispatcher. */
    suspend fun printCompletedReceipt() {
        // Does nothing when no sale has completed.
        val receipt = _state.value.completedReceipt ?: return
        withContext(Dispatchers.IO) { container.reprintReceipt(receipt) }
    }

    fun confirm(print: Boolean) {
        val s = _state.value
        if (!s.canConfirm) return
        // The state is marked busy and any old error is cleared before the charge starts. The
        // charge itself uses the state captured in s.
        _state.update { it.copy(busy = true, error = null) }
        container.scope.launch {
            // The cart is read once here and reused for both the charge and the next-visit offer,
            // so both see the same lines.
            val finalized = sell.state.value.cart
            when (val outcome = ChargeFlow.run(
                { withContext(Dispatchers.IO) { charge(s, finalized) } },
                { ticket, receipt ->
                    // After payment: clear the sale, optionally print, then hand off to the service desk.
                    sell.clear(true)
                    // A print failure is swallowed so that a sale already paid still clears and
                    // reaches the service desk.
                    if (print) withContext(Dispatchers.IO) { runCatching { container.reprintReceipt(receipt) } }
                    container.serviceDesk.afterCharge(ticket, receipt)
                },
            )) {
                is ChargeOutcome.Paid -> {
                    // Offer a next visit based on the first service line of the cart.
                    val lastService = finalized.lines.firstOrNull { finalized.isService(it.lineItemId) }
                    val nextVisit = lastService?.let {
                        NextVisit(
                            finalized.customerId,
                            finalized.customerName,
                            finalized.customerPhone,
                            it.productId,
                            it.serviceProviderId,
                            // The rebook context's appointment, else the cart's appointment.
                            outcome.followUp.rebook
                                ?.previousAppointmentId
                                ?: finalized.appointment?.serviceAppointmentId,
                        )
                    }
                    // The change comes from the state captured at confirm, not from the current
                    // state.
                    _state.update { it.copy(busy = false, completed = true, receiptNo = outcome.receipt.no, completedReceipt = outcome.receipt, changeDue = s.change, nextVisit = nextVisit, followUpComplete = outcome.followUp.complete) }
                    container.triggerDrain()
                }
                is ChargeOutcome.Failed -> _state.update { it.copy(busy = false, error = container.text(com.garnevel.service.lite.R.string.svc_charge_failed)) }
            }
        }
    }

    /** Assemble, finalize and persist the sale for the cart. */
    private fun charge(s: CheckoutUiState, cart: ServiceCartState): Pair<Ticket, Receipt> {
        val till = container.currentTill
        val inputs = ServiceTicketStamp.toInputs(cart)
        // The list is empty when the till has no earlier ticket number.
        val prior = listOfNotNull(container.salesStore.maxTicketNoForTill(till.salesTillId))
        val assembled = TicketAssembler.assemble(
            till, inputs, prior,
            OffsetDateTime.now(), { Uuid7.next() },
            customerId = cart.customerId ?: EMPTY_UUID,
            customerName = cart.customerName,
        )
        val stamped = ServiceTicketStamp.stamp(assembled, cart, sell.state.value.snapshot.commissionRules)
        // Cash may be tendered above the total; other methods go out exact.
        val isCash = s.method.kind == TenderMethod.Kind.Cash
        // Cash records at least the total as tendered, so an amount below it is raised to the
        // total. Every other method records exactly the total, so no change is produced.
        val tendered = if (isCash) s.tendered.max(s.finalTotal) else s.finalTotal
        val tender = listOf(TenderInput(s.finalTotal, tendered, s.method.paymentTypeId,
            if (s.method.kind != TenderMethod.Kind.External && s.method.paymentTypeId == EMPTY_UUID) s.method.channel.name
            else s.method.label,
            s.method.code.ifBlank { s.method.label.uppercase() }, s.method.channel))
        val sale = container.saleBuilder.finalizeCharge(stamped, till, tender, roundingAdjustment = s.roundingAdjustment)
        val (ticket, receipt) = ServiceTicketStamp.withTip(sale.ticket, sale.receipt)
        val written = container.chargedSaleWriter.persistChargedSale(
            ticket,
            receipt,
            till,
            OffsetDateTime.now(),
        )
        // The receipt returned is the one produced by persisting, paired with the stamped ticket.
        return ticket to written
    }
}
