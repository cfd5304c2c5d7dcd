package com.garnevel.retail.lite.apporders

import com.garnevel.core.fnbui.AlarmFulfilment
import com.garnevel.core.fnbui.AlarmItem
import com.garnevel.core.fnbui.AlarmOrder
import com.garnevel.core.fnbui.AlarmPayment
import com.garnevel.core.fnbui.AlarmSource
import com.garnevel.core.liteui.LiteOnlineSeen
import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.KhaiDecision
import com.garnevel.core.model.OrderChannel
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.model.Product
import com.garnevel.core.model.RiderHandover
import com.garnevel.feature.checkout.CartLineInput
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

// Pure rules that interpret an online order for the cashier: stage, list grouping, payment
// handling at handover, rider payout and the sale rebuilt from the order's own lines.

object AppOrderLogic {

    /** Accept when no line is marked Out; AllOut when every line is; otherwise a per-line
     *  proposal keyed by line id, with the product ids of the Out lines. */
    fun answer(order: OrderRequest, answers: Map<UUID, LineAnswer>): AppOrderAnswer {
        val outLines = order.items.filter { it.lineId?.let { id -> answers[id] } == LineAnswer.Out }
        if (outLines.isEmpty()) return AppOrderAnswer.Accept
        // Two Out lines of the same product give one id.
        val outIds = outLines.map { it.productId }.toSet()
        // Lines without a line id can never be Out. An order with any such line never reaches
        // AllOut. An empty order has no Out lines and already returned Accept.
        if (outLines.size == order.items.size) return AppOrderAnswer.AllOut(outIds)
        // One decision per line that has a line id: "Cant" for Out lines, "Make" for the rest.
        val wraps = order.items.mapNotNull { line ->
            val id = line.lineId ?: return@mapNotNull null
            KhaiDecision(id, if (answers[id] == LineAnswer.Out) "Cant" else "Make")
        }
        return AppOrderAnswer.Propose(wraps, outIds)
    }

    /** Total after tax of the lines not marked Out. */
    fun haveTotal(order: OrderRequest, answers: Map<UUID, LineAnswer>): BigDecimal {
        var t = BigDecimal.ZERO
        // Lines without a line id are always counted, as are lines with no answer.
        order.items.forEach { if (it.lineId?.let(answers::get) != LineAnswer.Out) t = t.add(it.subTotalAfterTax) }
        return t
    }

    fun outCount(order: OrderRequest, answers: Map<UUID, LineAnswer>) =
        order.items.count { it.lineId?.let(answers::get) == LineAnswer.Out }

    // ── stage ───────────────────────────────────────────────────────────────

    /** Where the order sits for the cashier. Done/Closed = nothing left for the counter. */
    fun stage(order: OrderRequest): AppOrderStage {
        // Rejected and Cancelled win over everything, even a stored receipt.
        if (order.status == OrderRequestStatus.Rejected || order.status == OrderRequestStatus.Cancelled) return AppOrderStage.Closed
        // A blank receipt is passed when none is stored, and handoverConfirmed never confirms a
        // blank one. This check runs before the status checks, so a confirmed handover turns an
        // OutForDelivery order into Done rather than Ready.
        val pickupConfirmed = handoverConfirmed(order, order.counterReceiptNo ?: "")
        if (pickupConfirmed) return AppOrderStage.Done
        if (order.status == OrderRequestStatus.OutForDelivery) return AppOrderStage.Ready
        if (order.status == OrderRequestStatus.Completed || order.status == OrderRequestStatus.Delivered) return AppOrderStage.Done
        return when {
            order.status == OrderRequestStatus.Pending && order.waitingForCustomer -> AppOrderStage.WaitingForCustomer
            order.status == OrderRequestStatus.Pending -> AppOrderStage.New
            order.status == OrderRequestStatus.ReadyForPickup -> AppOrderStage.Ready
            else -> AppOrderStage.Pack
        }
    }

    /** The counter may charge the order: no receipt yet, ready or out for delivery, and no slip awaiting a check. */
    fun canChargeHandover(order: OrderRequest): Boolean =
        order.counterReceiptNo.isNullOrBlank() &&
            order.status in setOf(OrderRequestStatus.ReadyForPickup, OrderRequestStatus.OutForDelivery) &&
            handoverPayment(order) != HandoverPayment.SlipToCheck

    /** The handover with this receipt counts as done for the order's current status. */
    fun handoverConfirmed(order: OrderRequest, receiptNo: String): Boolean {
        // The blank check keeps an order with no receipt from matching an empty one.
        if (receiptNo.isBlank() || order.counterReceiptNo != receiptNo) return false
        return when (order.status) {
            OrderRequestStatus.Cancelled, OrderRequestStatus.Rejected -> false
            // Completed confirms the handover for either method.
            OrderRequestStatus.Completed -> true
            // Delivered and OutForDelivery confirm only delivery orders. A pickup order needs
            // Completed.
            OrderRequestStatus.Delivered, OrderRequestStatus.OutForDelivery -> isDelivery(order)
            else -> isDelivery(order) && !order.khaiSelfDelivery
        }
    }

    /** Orders waiting on the cashier: new, packing or ready, plus self-delivered ones to mark delivered. */
    fun needsCashier(orders: List<OrderRequest>): Int = orders.count {
        // A charged self-delivered order out for delivery has a confirmed handover, so its stage
        // is Done. It is only counted here through canMarkDelivered.
        stage(it) in setOf(AppOrderStage.New, AppOrderStage.Pack, AppOrderStage.Ready) || canMarkDelivered(it)
    }

    /** A charged, self-delivered delivery order that is out for delivery. */
    fun canMarkDelivered(order: OrderRequest): Boolean =
        order.khaiSelfDelivery && isDelivery(order) && order.status == OrderRequestStatus.OutForDelivery &&
            !order.counterReceiptNo.isNullOrBlank()

    fun isDelivery(order: OrderRequest) = order.method == DeliveryOptions.Delivery

    // ── payment ─────────────────────────────────────────────────────────────

    /** Payment methods settled online rather than at the counter. */
    private val PAID_ONLINE = setOf("QR", "BankTransfer", "PromptPay")

    private val HUNDRED = BigDecimal(100)

    /**
     * This is an exact, case-sensitive match against the method names.
     */
    fun paidOnline(order: OrderRequest) = order.paymentMethod in PAID_ONLINE

    fun paymentVerified(order: OrderRequest) = order.paymentStatus == "Verified"

    /** How the customer's payment is settled at handover. */
    fun handoverPayment(order: OrderRequest): HandoverPayment = when {
        // The unverified check must come first, or every online payment would count as paid in the
        // app.
        paidOnline(order) && !paymentVerified(order) -> HandoverPayment.SlipToCheck
        paidOnline(order) -> HandoverPayment.PaidInApp
        isDelivery(order) -> HandoverPayment.CashOnDelivery
        else -> HandoverPayment.CashAtPickup
    }

    // ── transaction total ───────────────────────────────────────────────────

    /** Sum of the lines' totals after tax, never below zero. */
    fun saleTotal(order: OrderRequest): BigDecimal {
        var t = BigDecimal.ZERO
        order.items.forEach { t = t.add(it.subTotalAfterTax) }
        // A negative sum, for example from lines with negative totals, is reported as zero.
        return t.max(BigDecimal.ZERO)
    }

    // ── cart snapshot from the order's own lines ────────────────────────────

    /** Rebuild the cart from the order's own line figures; the product only fills code, a blank
     *  name, category and buying cost. */
    fun saleLines(order: OrderRequest, product: (UUID) -> Product?): List<CartLineInput> = order.items.map { line ->
        val p = product(line.productId)
        // The base is the line subtotal less its discount. For example, tax 7.00 over a base of
        // 100.00 gives 7.00%, and tax 10.00 over 30.00 gives 33.33%.
        val base = line.subtotal.subtract(line.discount)
        CartLineInput(
            productId = line.productId,
            quantity = line.quantity,
            unitPrice = line.unitPrice,
            discount = line.discount,
            code = p?.code,
            description = line.name.ifBlank { p?.name.orEmpty() },
            productCategory = p?.category,
            costPrice = p?.buying ?: BigDecimal.ZERO,
            tax = line.tax,
            // Tax % from the line's tax over its discounted base; zero without tax or a positive base.
            taxRate = if (line.tax.signum() == 0 || base.signum() <= 0) BigDecimal.ZERO
            else line.tax.multiply(HUNDRED).divide(base, 2, RoundingMode.HALF_UP),
            priceIncludesTax = if (line.priceIncludesTax) true else null,
        )
    }

    // ── context labels ──────────────────────────────────────────────────────

    /** The customer's name, trimmed, up to the first space. */
    fun firstName(order: OrderRequest): String = order.customerName.trim().substringBefore(' ')

    // ── alarm mapping ───────────────────────────────────────────────────────

    fun alarmOrder(order: OrderRequest): AlarmOrder = AlarmOrder(
        id = order.orderRequestId.toString(),
        source = AlarmSource.OnlineStore,
        number = order.orderNo.orEmpty(),
        channelName = "KhaiDelivery",
        fulfilment = if (isDelivery(order)) AlarmFulfilment.Delivery else AlarmFulfilment.Pickup,
        amount = saleTotal(order),
        payment = if (paidOnline(order)) AlarmPayment.AfterAcceptance else AlarmPayment.PayAtPickup,
        items = order.items.map { AlarmItem(quantity = it.quantity.stripTrailingZeros().toPlainString(), name = it.name) },
        placedAtMs = order.orderMade?.toInstant()?.toEpochMilli(),
    )

    /** The staff name from a stamp of the form "Name (device:…)", or null when nothing is stamped. */
    fun staffName(stamped: String?): String? = stamped
        ?.substringBefore(" (device:")
        ?.trim()
        ?.takeIf { it.isNotBlank() }

    // ── online orders ───────────────────────────────────────────────────────

    /** Khai delivery app orders and web-store orders. */
    fun isOnline(order: OrderRequest) = order.isKhaiDelivery || order.channel == OrderChannel.WebStore

    /** Number of online orders still in New. */
    fun menuBadge(orders: List<OrderRequest>) = orders.count { isOnline(it) && stage(it) == AppOrderStage.New }

    /** Online orders that are not finished yet. */
    fun activeOnline(orders: List<OrderRequest>): Int = orders.count { isOnline(it) && !finished(it, stage(it)) }

    /** Online orders still in New. */
    fun ringing(orders: List<OrderRequest>) = orders.filter { isOnline(it) && stage(it) == AppOrderStage.New }

    /** Seen-keys of the ringing orders, in LiteOnlineSeen's key format. */
    fun needsYouKeys(orders: List<OrderRequest>) = ringing(orders).map { LiteOnlineSeen.key(it.orderRequestId, stage(it).name) }

    /** Ringing orders not yet seen. */
    fun menuBadge(orders: List<OrderRequest>, seen: Collection<String>) = LiteOnlineSeen.unseen(needsYouKeys(orders), seen)

    /** The list group an order is shown in for its stage. */
    fun listKind(order: OrderRequest, stage: AppOrderStage): ListKind = when (stage) {
        AppOrderStage.New -> ListKind.Answer
        AppOrderStage.WaitingForCustomer -> ListKind.WaitingForCustomer
        AppOrderStage.Pack -> ListKind.Packing
        AppOrderStage.Ready -> if (order.status == OrderRequestStatus.OutForDelivery) ListKind.OnTheWay else ListKind.Packed
        AppOrderStage.Done -> when {
            // A Done order still on the road stays OnTheWay, so finished treats it as open until
            // Delivered or Completed.
            order.status == OrderRequestStatus.OutForDelivery -> ListKind.OnTheWay
            isDelivery(order) && order.status == OrderRequestStatus.Delivered -> ListKind.Delivered
            isDelivery(order) && order.status == OrderRequestStatus.Completed -> ListKind.Delivered
            // Covers a delivery order whose receipt is confirmed before it goes out, such as one
            // handed to the rider at ReadyForPickup. It is shown as on the way, not finished.
            isDelivery(order) -> ListKind.OnTheWay
            else -> ListKind.PickedUp
        }
        AppOrderStage.Closed -> if (order.status == OrderRequestStatus.Rejected) ListKind.Refused else ListKind.Cancelled
    }

    fun finished(order: OrderRequest, stage: AppOrderStage): Boolean = when (listKind(order, stage)) {
        // Only these groups are final. Answer, WaitingForCustomer, Packing, Packed and OnTheWay
        // still count as active.
        ListKind.PickedUp, ListKind.Delivered, ListKind.Cancelled, ListKind.Refused -> true
        else -> false
    }

    // ── rider ───────────────────────────────────────────────────────────────

    /** Rider payout split for a delivery that is not self-delivered; null otherwise. */
    fun riderHandover(order: OrderRequest): RiderHandover? = if (isDelivery(order) && !order.khaiSelfDelivery) RiderHandover.of(order.payRiderSen, order.shopPaysRiderSen) else null

    /** Amount owed to the rider for a delivery that is not self-delivered; null when nothing is owed. */
    fun payRider(order: OrderRequest): BigDecimal? = if (isDelivery(order) && !order.khaiSelfDelivery && order.payRiderSen > 0L) BigDecimal.valueOf(order.payRiderSen, 2) else null

    /** Who an unverified online payment without a stored proof is waiting for, or null. */
    fun payWaitingFor(order: OrderRequest): String? {
        val transfer = paidOnline(order) && !paymentVerified(order)
        if (!transfer) return null
        // A stored proof means someone is checking the slip, not waiting to pay.
        if (!order.paymentProofStoreId.isNullOrBlank()) return null
        // A stored waiting party wins over the one derived below.
        order.payWaitingFor?.let { return it }
        return when {
            order.status == OrderRequestStatus.Pending -> "Shop"
            // The order waits for the rider only while neither a driver id nor a driver name is
            // set.
            isDelivery(order) && !order.khaiSelfDelivery && order.driverId == null && order.driverName.isNullOrBlank() -> "Rider"
            else -> null
        }
    }

    enum class ListKind {
        Answer,
        WaitingForCustomer,
        Packing,
        Packed,
        OnTheWay,
        PickedUp,
        Delivered,
        Cancelled,
        Refused,
    }
}
