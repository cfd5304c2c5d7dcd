/*
 * Drives the checkout screen. It seeds CheckoutUiState from the POS cart total and the local
 * tender list, then edits the cash keypad buffer and the tender choice. On confirm it takes a
 * state snapshot and builds and finalizes a ticket on the IO dispatcher. It then dispatches the
 * ticket to kitchens, persists it and optionally prints, before publishing the completed state,
 * clearing the cart and triggering a drain. The busy flag, checked by canConfirm, keeps a second
 * confirm from starting while one is running.
 */
package com.garnevel.mixedrice.lite.ui.checkout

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
import com.garnevel.mixedrice.lite.di.AppContainer
import com.garnevel.mixedrice.lite.ui.pos.PosViewModel
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Append a digit/`.` key to the checkout keypad buffer:
 *  - at most **one** `.`, and at most two digits after it; further keys are ignored;
 *  - a `.` on an empty buffer gives "0.";
 *  - a lone `0` is **replaced** by the next digit.
 * Anything invalid leaves the buffer unchanged.
 */
internal fun appendCheckoutMoneyKey(current: String, key: String): String =
    if (key == ".") {
        if (current.contains(".")) current else if (current.isEmpty()) "0." else "$current."
    } else {
        // fractionLength counts the dot itself: for "1.2" it is 3 - 1 = 2, so "5" gives "1.25";
        // for "1.25" it is 3, so further digits are dropped.
        val dot = current.indexOf('.')
        val fractionLength = if (dot >= 0) current.length - dot else 0
        if (fractionLength > 2) current else if (current == "0") key else current + key
    }

/**
 * 收银台状态机：收款方式选择、金额输入、确认结账与小票打印。
 */
class CheckoutViewModel(private val container: AppContainer) {

    /** 有无可打印的小票通道（系统打印，或解析出的打印目标不为 None）。 */
    val hasReceiptPrinter: Boolean = run {
        // Evaluated once when the view model is built; later printer setting changes are not
        // picked up by this instance.
        val sel = container.printerSelection()
        sel.mode == PrinterMode.SystemPrint || resolvePrinterTarget(sel, SunmiPrinterConnection.isSunmiDevice()) != PrinterTarget.None
    }

    /** 是否允许在不出小票的情况下结账。 */
    val allowCheckoutWithoutReceipt: Boolean = container.allowsCheckoutWithoutReceipt()

    private val pos: PosViewModel = container.posViewModel

    /**
     * 门店本地配置的结算方式（读取失败时为空）。
     */
    private val localPaymentTypes: List<PaymentType> =
        runCatching { container.paymentTypeStore.tenders() }.getOrDefault(emptyList())

    /**
     * Total and item count are copied from the POS state once here; nothing in this class updates
     * them later.
     */
    private val _state = MutableStateFlow(
        CheckoutUiState(
            pos.state.value.total,
            pos.state.value.itemCount,
            TenderMethods.compose(localPaymentTypes),
            country = container.country.value,
            moneySettings = container.moneySettings.value,
        ),
    )
    val state: StateFlow<CheckoutUiState> = _state.asStateFlow()

    init {
        // 本地为空时异步补一份
        if (localPaymentTypes.isEmpty()) {
            // Replaces the method list without resetting methodIndex; CheckoutUiState.method falls
            // back to the first entry if the index no longer fits.
            container.scope.launch {
                val tenders = container.availablePaymentTypes()
                if (tenders.isNotEmpty()) _state.update { it.copy(methods = TenderMethods.compose(tenders)) }
            }
        }
    }

    /**
     * 快速收款档位：应收向下取整后按 5/10/50 向上凑整，取大于应收的前 3 个不同值。
     */
    fun quickTenderValues(): List<BigDecimal> {
        // For example, 23.40 floors to 23, giving 25, 30 and 50; 25.00 gives 30, 30 and 50, which
        // distinct reduces to 30 and 50.
        val finalTotal = _state.value.finalTotal
        val whole = finalTotal.setScale(0, RoundingMode.FLOOR).toLong()
        return listOf(5L, 10L, 50L)
            .map { step -> BigDecimal.valueOf((whole / step + 1) * step) }
            .filter { it > finalTotal }
            .distinct()
            .take(3)
    }

    /**
     * Blank when the active method has no merchant QR payload.
     */
    fun qrPayload(): String = _state.value.method.qrPayload

    suspend fun printCompletedReceipt() {
        // Does nothing until confirm has stored a completed receipt.
        val receipt = _state.value.completedReceipt ?: return
        withContext(kotlinx.coroutines.Dispatchers.IO) {
            container.reprintReceipt(receipt)
        }
    }

    /** 收款码所用的设备凭证；无凭证时返回空串。 */
    val qrToken: String get() = container.provisioningStore.credentials()?.token ?: ""
    /**
     * Same fallback as qrToken: empty when no credentials are stored.
     */
    val qrBaseUrl: String get() = container.provisioningStore.credentials()?.baseUrl ?: ""

    /**
     * 选中某个结算方式；下标越界时状态不变。
     */
    fun selectMethod(index: Int) {
        _state.update {
            if (index >= 0 && index < it.methods.size) it.copy(methodIndex = index) else it
        }
    }

    /**
     * 键盘输入：把按键追加到金额文本。
     */
    fun onKey(k: String) {
        _state.update { s -> s.copy(amountText = appendCheckoutMoneyKey(s.amountText, k)) }
    }
    fun onDelete() {
        // Deleting from an empty buffer leaves it empty.
        _state.update { it.copy(amountText = it.amountText.dropLast(1)) }
    }

    /**
     * 快速档位：把金额文本设为该档额。
     */
    fun quickTender(value: BigDecimal) {
        // The plain string form keeps the value free of exponent notation, so the buffer stays
        // parseable and editable under the keypad rules.
        _state.update { it.copy(amountText = value.toPlainString()) }
    }
    /**
     * 确认付款——门禁 = [CheckoutUiState.canConfirm]。
     * 在 IO 上记账；[print] 为 true 时再打小票（打印失败忽略），
     * 随后写入完成态、清空购物车并触发后台同步。
     */
    fun confirm(print: Boolean) {
        // The snapshot, not later state, supplies the tender amounts and rounding used by charge.
        val snapshot = _state.value
        if (!snapshot.canConfirm) return
        // Setting busy makes canConfirm false, so repeated taps are ignored until this launch
        // finishes.
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val sale = try {
                // charge is a plain function run on the IO dispatcher, off the caller's thread.
                withContext(kotlinx.coroutines.Dispatchers.IO) {
                    charge(snapshot)
                }
            } catch (e: Exception) {
                // On any charge failure only busy is cleared; the cart and keypad input stay,
                // allowing a retry.
                _state.update { it.copy(busy = false) }
                return@launch
            }
            if (print) {
                // A print error is swallowed, so a recorded sale still completes.
                withContext(Dispatchers.IO) { runCatching { container.printTicketReceipt(sale.ticket) } }
            }
            // changeDue is taken from the snapshot, so it matches the amount charged.
            _state.update {
                it.copy(
                    busy = false,
                    completed = true,
                    receiptNo = sale.receipt.no,
                    completedReceipt = sale.receipt,
                    callNo = sale.ticket.callNo,
                    changeDue = snapshot.change,
                )
            }
            // The cart is cleared only after the completed state is published.
            pos.clearCart()
            container.triggerDrain()
        }
    }

    // 由购物车生成票据、按所选方式结算、分单到厨房并落库
    private fun charge(snapshot: CheckoutUiState): ChargedSale {
        // Cart lines and the takeaway flag are read from the live POS state here, not from the
        // checkout snapshot.
        val till = container.currentTill
        val lines = pos.state.value.cart.map { l ->
            CartLineInput(
                productId = l.productId,
                quantity = l.quantity,
                unitPrice = l.unitPrice,
                discount = l.discount,
                code = l.code,
                description = l.description,
                productCategory = l.productCategory,
                costPrice = l.costPrice,
                addOnItems = l.addOnItems,
                varianceCodes = l.varianceCodes,
                portionMultiplier = l.portionMultiplier,
                portionLabel = l.portionLabel,
                isTakeaway = pos.state.value.takeaway,
            )
        }
        // 票号参考本机台当前最大票号；取号按柜台通道顺延
        val ticket = TicketAssembler.assemble(
            till,
            lines,
            listOfNotNull(container.salesStore.maxTicketNoForTill(till.salesTillId)),
            OffsetDateTime.now(),
            { Uuid7.next() },
        ).copy(
            callNo = CallNumberSequencer.nextCallNo(container.salesStore.callNosForTill(till.salesTillId), OrderCallChannel.Counter),
        ).withCounterServiceMode(pos.state.value.takeaway)
        // 现金按 max(实收, 应收) 记账，其他方式按应收
        val method = snapshot.method
        // Cash records the larger of tendered and payable, for example 30 tendered on 23.40
        // records 30; other kinds record the payable total.
        val deducted = if (method.kind == TenderMethod.Kind.Cash) snapshot.tendered.max(snapshot.finalTotal) else snapshot.finalTotal
        val tenderInput = TenderInput(
            amount = snapshot.finalTotal,
            tendered = deducted,
            paymentTypeId = method.paymentTypeId,
            name = when {
                // 非外部且未绑定付款类型时用通道枚举名
                method.kind != TenderMethod.Kind.External && method.paymentTypeId == EMPTY_UUID -> method.channel.name
                else -> method.label
            },
            // 无代码时用大写的名称
            code = method.code.ifBlank { method.label.uppercase() },
            channel = method.channel,
        )
        // The rounding adjustment from the snapshot is passed, so the finalized sale matches the
        // total the cashier confirmed.
        val sale = container.saleBuilder.finalizeCharge(
            ticket,
            till,
            listOf(tenderInput),
            roundingAdjustment = snapshot.roundingAdjustment,
        )
        // Kitchen dispatch returns the ticket lines that replace the ticket's items before
        // persisting.
        val kitchenLines = container.dispatchToKitchens(sale.ticket, null)
        val dispatchedTicket = sale.ticket.copy(items = kitchenLines)
        container.chargedSaleWriter.persistChargedSale(
            dispatchedTicket,
            sale.receipt,
            till,
            OffsetDateTime.now(),
        )
        // Returning the dispatched ticket means confirm prints and reports the same items that
        // were persisted.
        return sale.copy(ticket = dispatchedTicket)
    }
}
