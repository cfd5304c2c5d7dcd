package com.garnevel.retail.lite.ui.checkout

import com.garnevel.core.hardware.SunmiPrinterConnection
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.PaymentType
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.Uuid7
import com.garnevel.core.posui.printing.PrinterMode
import com.garnevel.core.posui.printing.PrinterTarget
import com.garnevel.core.posui.printing.resolvePrinterTarget
import com.garnevel.feature.checkout.CartLineInput
import com.garnevel.feature.checkout.TenderInput
import com.garnevel.feature.checkout.TicketAssembler
import com.garnevel.retail.lite.apporders.AppOrderLogic
import com.garnevel.retail.lite.apporders.HandoverPayment
import com.garnevel.retail.lite.di.AppContainer
import com.garnevel.retail.lite.ui.pos.LiteTax
import com.garnevel.retail.lite.ui.pos.PosViewModel
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Checkout state and actions for shell-level presentation.
 *
 * A normal sale reads the live cart from [PosViewModel]. An app-order handover settles
 * the handed-over [OrderRequest] instead of the cart.
 */
class CheckoutViewModel(
    private val container: AppContainer,
    /** Non-null when checkout is settling a handed-over app order rather than a live sale. */
    private val appOrder: OrderRequest? = null,
) {
    private val pos = container.posViewModel

    /** Whether receipts can be printed: system print, or a resolved printer target. */
    val hasReceiptPrinter: Boolean = container.printerSelection().let { selection ->
        selection.mode == PrinterMode.SystemPrint ||
            resolvePrinterTarget(
                selection,
                SunmiPrinterConnection.isSunmiDevice(),
            ) != PrinterTarget.None
    }

    /** Configured payment types; empty when the store can't be read. */
    private val localPaymentTypes: List<PaymentType> =
        runCatching { container.paymentTypeStore.tenders() }.getOrDefault(emptyList())

    /** Provisioning token for the payment QR; empty when not provisioned. */
    val qrToken: String get() = container.provisioningStore.credentials()?.token.orEmpty()

    /** Provisioned base URL to embed in the QR payload; empty when not provisioned. */
    val qrBaseUrl: String get() = container.provisioningStore.credentials()?.baseUrl.orEmpty()

    private val _state = MutableStateFlow(
        if (appOrder == null) {
            // The cart total is read once at construction, so later cart changes don't reach this
            // checkout.
            val ps = pos.state.value
            CheckoutUiState(
                total = ps.total,
                itemCount = ps.itemCount,
                methods = TenderMethods.compose(localPaymentTypes),
                country = container.country.value,
                moneySettings = container.moneySettings.value,
                taxTotal = ps.taxTotal,
            )
        } else {
            appOrderState(appOrder, TenderMethods.compose(localPaymentTypes))
        },
    )
    val state: StateFlow<CheckoutUiState> = _state.asStateFlow()

    init {
        // No stored payment types yet: fetch the available ones and swap them in once loaded.
        if (localPaymentTypes.isEmpty()) {
            container.scope.launch {
                val now = container.availablePaymentTypes()
                // If the fetch also returns nothing, the state keeps the methods composed from the
                // empty stored list.
                if (now.isNotEmpty() && appOrder == null) {
                    _state.update {
                        // The index resets to 0 because the previous index may fall outside the
                        // new method list.
                        it.copy(methods = TenderMethods.compose(now), methodIndex = 0)
                    }
                } else if (now.isNotEmpty() && appOrder != null) {
                    // The whole state is rebuilt for an app order, so any amount typed before the
                    // fetch finished is dropped.
                    _state.value = appOrderState(appOrder, TenderMethods.compose(now))
                }
            }
        }
    }

    private fun appOrderState(
        order: OrderRequest,
        configured: List<TenderMethod>,
    ): CheckoutUiState {
        // A prepaid order offers only the non-collecting tender: the customer already paid.
        // Otherwise checkout reuses the configured payment methods, as for a walk-in sale.
        val methods = when (AppOrderLogic.handoverPayment(order)) {
            HandoverPayment.PaidInApp ->
                listOf(
                    TenderMethods.paidInApp(configured),
                )
            else -> configured
        }
        val total = AppOrderLogic.saleTotal(order)
        val lines = order.items.size
        // Tax total of the order's lines.
        val order_tax = order.items.fold(java.math.BigDecimal.ZERO) { acc, line -> acc + line.tax }
        // Preselect Cash when it is among the methods, otherwise the first method.
        val cashIndex = methods.indexOfFirst { it.kind == TenderMethod.Kind.Cash }
        val initialIndex = if (cashIndex >= 0) cashIndex else 0
        return CheckoutUiState(
            total = total,
            itemCount = lines,
            methods = methods,
            methodIndex = initialIndex,
            country = container.country.value,
            moneySettings = container.moneySettings.value,
            appOrder = order,
            taxTotal = order_tax,
        )
    }

    /** A small set of "offer" amounts above the total (rounded up 5/10/50). */
    fun quickTenderValues(): List<BigDecimal> {
        val total = _state.value.finalTotal
        // Example: total 23.40 floors to 23, giving 25, 30 and 50. A total of 25.00 gives 30, 30
        // and 50, and distinct() collapses that to 30 and 50.
        val t = total.setScale(0, RoundingMode.FLOOR).toLong()
        return listOf(5L, 10L, 50L)
            .map { BigDecimal.valueOf((t / it + 1) * it) }
            .filter { it > total }
            .distinct()
            .take(3)
    }

    /** The QR a customer scans to pay the currently‑highlighted method. */
    fun qrPayload(): String = _state.value.method.qrPayload

    fun selectMethod(index: Int) = _state.update { s ->
        if (index in s.methods.indices) s.copy(methodIndex = index) else s
    }

    fun onKey(k: String) =
        _state.update {
            it.copy(amountText = appendCheckoutMoneyKey(it.amountText, k))
        }

    fun onDelete() = _state.update { it.copy(amountText = it.amountText.dropLast(1)) }

    fun quickTender(value: BigDecimal) = _state.update { it.copy(amountText = value.toPlainString()) }

    suspend fun printCompletedReceipt() {
        // There is nothing to print until a sale has completed.
        val receipt = _state.value.completedReceipt ?: return
        withContext(Dispatchers.IO) { container.reprintReceipt(receipt) }
    }

    /** Record the sale, then drain. [print] fires the receipt best‑effort. */
    fun confirm(print: Boolean) {
        // The charge uses this snapshot, so keys pressed after confirming don't change the amount,
        // method or change.
        val snapshot = _state.value
        if (!snapshot.canConfirm) return
        // This is set before the coroutine starts, and the handover is cleared so an earlier
        // handover result doesn't linger.
        _state.update { it.copy(busy = true, handoverError = null) }
        container.scope.launch {
            // Re-check a handed-over app order before charging; a non-null result stops the charge.
            val handoverOrder = appOrder
            val handoverReceiptNo = handoverOrder?.let {
                container.appOrders.checkHandover(it)
            }
            // A non-null receipt number means the app order was already handed over, so nothing is
            // charged or persisted.
            if (handoverReceiptNo != null) {
                _state.update {
                    it.copy(
                        busy = false,
                        handoverError = handoverReceiptNo,
                    )
                }
                return@launch
            }
            val receipt = try {
                withContext(Dispatchers.IO) { charge(snapshot) }
            } catch (e: Exception) {
                _state.update { it.copy(busy = false) }
                if (e is CancellationException) throw e
                return@launch
            }
            // The sale is already persisted in charge(), so a print failure is swallowed and the
            // sale still completes.
            if (print) withContext(Dispatchers.IO) { runCatching { container.reprintReceipt(receipt) } }
            _state.update {
                it.copy(
                    busy = false,
                    completed = true,
                    receiptNo = receipt.no,
                    completedReceipt = receipt,
                    changeDue = snapshot.change,
                )
            }
            // Only a live sale clears the cart. A handover instead records the receipt number
            // against the app order.
            if (handoverOrder == null) pos.clearCart() else {
                container.appOrders.recordHandover(handoverOrder, receipt.no)
            }
            container.appOrders.saleCompleted()
            container.triggerDrain()
        }
    }

    /** Build the sale lines, assemble and finalize the ticket, persist it and return the receipt. */
    private fun charge(snapshot: CheckoutUiState): Receipt {
        val till = container.currentTill
        val cartLines: List<CartLineInput> = if (appOrder != null) {
            // Products are looked up by productId. With duplicate ids, associateBy keeps the last
            // entry.
            val cards = pos.state.value.allProducts.associateBy { it.productId }
            AppOrderLogic.saleLines(appOrder) { cards[it] }
        } else {
            // Apply each cart line's tax from the POS state via `LiteTax.withTax`, matched by `lineId`.
            val ps = pos.state.value
            ps.cart.map { line ->
                LiteTax.withTax(
                    CartLineInput(
                        productId = line.productId, quantity = line.quantity, unitPrice = line.unitPrice,
                        discount = line.discount, code = line.code, description = line.description,
                        productCategory = line.productCategory,
                        costPrice = line.costPrice, addOnItems = line.addOnItems,
                        varianceCodes = line.varianceCodes,
                    ),
                    ps.lineTaxes[line.lineId],
                )
            }
        }
        // This list is empty when the till has no earlier ticket.
        val priorTicketNos = listOfNotNull(container.salesStore.maxTicketNoForTill(till.salesTillId))
        val ticket = TicketAssembler.assemble(
            till = till,
            lines = cartLines,
            existingNumbers = priorTicketNos,
            now = java.time.OffsetDateTime.now(),
            newId = { Uuid7.next() },
            customerId = EMPTY_UUID,
            customerName = "",
        )
        // Cash may be tendered above the total (change); other methods settle exactly.
        val tenderedAmount = if (snapshot.method.kind == TenderMethod.Kind.Cash) {
            // Cash records the larger of the typed amount and the total. With a total of 23.40,
            // typing 50 records 50, and typing 20 records 23.40.
            snapshot.tendered.max(snapshot.finalTotal)
        } else {
            snapshot.finalTotal
        }
        val tenders = listOf(
            TenderInput(
                amount = snapshot.finalTotal,
                tendered = tenderedAmount,
                paymentTypeId = snapshot.method.paymentTypeId,
                name = if (
                    snapshot.method.kind != TenderMethod.Kind.External &&
                    snapshot.method.kind != TenderMethod.Kind.PaidInApp &&
                    snapshot.method.paymentTypeId == EMPTY_UUID
                ) {
                    // An unconfigured method (empty payment type id) that is neither External nor
                    // PaidInApp is named after its channel rather than its label.
                    snapshot.method.channel.name
                } else {
                    snapshot.method.label
                },
                code = snapshot.method.code.ifBlank { snapshot.method.label.uppercase() },
                channel = snapshot.method.channel,
            ),
        )
        val assembled = container.saleBuilder.finalizeCharge(
            ticket = ticket,
            till = till,
            tenders = tenders,
            roundingAdjustment = snapshot.roundingAdjustment,
        )
        // The persisted sale is the ticket returned by finalizeCharge, not the assembled ticket
        // from before.
        container.chargedSaleWriter.persistChargedSale(
            sale = assembled.ticket,
            receipt = assembled.receipt,
            till = till,
            openedAt = java.time.OffsetDateTime.now(),
        )
        return assembled.receipt
    }
}

/**
 * Adds one keypad key to a money string and allows at most two decimal places.
 */
fun appendCheckoutMoneyKey(current: String, key: String): String {
    return when (key) {
        "." -> {
            when {
                current.contains(".") -> current
                current.isEmpty() -> "0."
                else -> "$current."
            }
        }
        else -> {
            val decimalIndex = current.indexOf('.')
            val decimalDigits = if (decimalIndex >= 0) current.length - decimalIndex - 1 else 0
            when {
                // Once two decimals exist, further digits are ignored, e.g. "12.34" plus "5" stays
                // "12.34".
                decimalIndex >= 0 && decimalDigits >= 2 -> current
                // A lone "0" is replaced, so "0" plus "5" gives "5", not "05".
                current == "0" -> key
                else -> current + key
            }
        }
    }
}
