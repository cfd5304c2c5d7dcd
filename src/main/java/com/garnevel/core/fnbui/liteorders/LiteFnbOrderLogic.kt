package com.garnevel.core.fnbui.liteorders

import com.garnevel.core.fnbui.AlarmFulfilment
import com.garnevel.core.fnbui.AlarmItem
import com.garnevel.core.fnbui.AlarmOrder
import com.garnevel.core.fnbui.AlarmPayment
import com.garnevel.core.fnbui.AlarmSource
import com.garnevel.core.liteui.LiteOnlineSeen
import com.garnevel.core.model.KhaiDecision
import com.garnevel.core.model.OrderChannel
import com.garnevel.core.model.OrderLine
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.model.OrganizationMoneySettings
import com.garnevel.core.model.RiderHandover
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.OffsetDateTime
import java.util.Locale
import java.util.UUID
import kotlin.math.abs

/** Order rules for the Lite F&B orders screens -- pure, no UI. */
object LiteFnbOrderLogic {

    /** Turns the per-line answers into the reply: accept all, refuse all, or propose
     *  a partial order with the lines marked Cant. */
    fun answer(order: OrderRequest, answers: Map<UUID, LineAnswer>): LiteAnswer {
        // A line with a null lineId can never be Cant.
        val cant = order.items.filter { line -> line.lineId?.let { answers[it] } == LineAnswer.Cant }
        // An order with no items is accepted.
        if (cant.isEmpty()) return LiteAnswer.Accept
        val cantProducts = cant.map { it.productId }.toSet()
        // This case is reached only when every line has an id and is marked Cant.
        if (cant.size == order.items.size) return LiteAnswer.AllCant(cantProducts)
        // Lines without a lineId are left out of the decisions.
        val decisions = order.items.mapNotNull { line ->
            line.lineId?.let { KhaiDecision(it, if (answers[it] == LineAnswer.Cant) "Cant" else "Make") }
        }
        return LiteAnswer.Propose(decisions, cantProducts)
    }

    /** The shop's total without the lines marked Cant, plus the delivery charge when the
     *  shop delivers itself and something is left to deliver. */
    fun forYou(order: OrderRequest, answers: Map<UUID, LineAnswer>): BigDecimal {
        val subtotal = order.items
            .filter { line -> line.lineId?.let { answers[it] } != LineAnswer.Cant }
            .fold(BigDecimal.ZERO) { sum, line -> sum.add(lineTotal(line)) }
        // No delivery charge when nothing is left: if every line is Cant, the total is zero.
        val delivery = if (subtotal.signum() > 0 && order.isDelivery && order.khaiSelfDelivery)
            order.methodCharge else BigDecimal.ZERO
        return subtotal.add(delivery)
    }

    /**
     * Uses the after-tax total only when it is positive.
     */
    private fun lineTotal(line: OrderLine): BigDecimal =
        line.subTotalAfterTax.takeIf { it.signum() > 0 } ?: line.subtotal

    fun cantCount(order: OrderRequest, answers: Map<UUID, LineAnswer>): Int =
        order.items.count { line -> line.lineId?.let { answers[it] } == LineAnswer.Cant }

    fun acceptLabel(counter: LiteFnbCounter, order: OrderRequest): AcceptLabel = when {
        // An unpaid transfer shows CustomerPays on every counter.
        acceptWaitsForPayment(order) -> AcceptLabel.CustomerPays
        counter == LiteFnbCounter.Coffee -> AcceptLabel.AcceptAndMake
        else -> AcceptLabel.AcceptAndCook
    }

    fun stage(order: OrderRequest): LiteStage = when (order.status) {
        OrderRequestStatus.Rejected, OrderRequestStatus.Cancelled -> LiteStage.Closed
        OrderRequestStatus.FeeChangeAwaitingCustomer -> LiteStage.WaitingForCustomer
        OrderRequestStatus.Pending -> if (order.waitingForCustomer) LiteStage.WaitingForCustomer else LiteStage.New
        OrderRequestStatus.Accepted, OrderRequestStatus.Preparing -> LiteStage.Cooking
        OrderRequestStatus.ReadyForPickup -> LiteStage.Ready
        OrderRequestStatus.OutForDelivery, OrderRequestStatus.Delivered, OrderRequestStatus.Completed -> LiteStage.Done
    }

    /** An accepted order that may not be cooked yet shows as AwaitingPayment. */
    fun stage(order: LiteAppOrder): LiteStage {
        val status = stage(order.order)
        // AwaitingPayment is derived only from Cooking.
        return if (status == LiteStage.Cooking && kitchenWaits(order))
            LiteStage.AwaitingPayment else status
    }

    /** May this order be cooked yet: a paid order always; otherwise not while it waits
     *  for counter payment, and a bank transfer waits for its payment. */
    fun cookNow(order: LiteAppOrder): Boolean =
        order.order.isPaymentVerified || order.paidAtCounter ||
            (!order.awaitingCounterPayment && !order.order.isTransfer)

    /** Accepted or preparing, but not yet allowed to cook. */
    fun kitchenWaits(order: LiteAppOrder): Boolean =
        order.order.status in setOf(OrderRequestStatus.Accepted, OrderRequestStatus.Preparing) &&
            !cookNow(order)

    fun acceptWaitsForPayment(order: OrderRequest): Boolean =
        !order.isPaymentVerified && order.isTransfer

    fun needsCashier(orders: List<LiteAppOrder>): Int =
        orders.count {
            // Each order counts once, even when several of the conditions hold.
            stage(it) in NEEDS_CASHIER || it.order.status == OrderRequestStatus.Delivered || canMarkDelivered(it)
        }

    fun menuBadge(orders: List<LiteAppOrder>): Int = needsYouKeys(orders).size

    /** Seen-keys of the orders that need an answer or a payment. */
    fun needsYouKeys(orders: List<LiteAppOrder>): List<String> =
        orders.mapNotNull { order ->
            val stage = stage(order)
            if (stage == LiteStage.New || stage == LiteStage.AwaitingPayment)
                // The stage name is part of the key. A move from New to AwaitingPayment makes a
                // fresh key, so the order counts as unseen again.
                LiteOnlineSeen.key(order.id, stage.name) else null
        }

    fun menuBadge(orders: List<LiteAppOrder>, seen: Collection<String>): Int =
        LiteOnlineSeen.unseen(needsYouKeys(orders), seen)

    fun activeOnline(orders: List<LiteAppOrder>): Int =
        orders.count { isOnline(it.order) && !finished(it.order) }

    fun pillAlert(orders: List<LiteAppOrder>): Boolean =
        needsYouKeys(orders.filter { isOnline(it.order) }).isNotEmpty()

    fun isOnline(order: OrderRequest): Boolean =
        order.isKhaiDelivery || order.channel == OrderChannel.WebStore

    fun ringing(orders: List<LiteAppOrder>): List<LiteAppOrder> =
        orders.filter { isOnline(it.order) && stage(it.order) == LiteStage.New }

    fun isCashPickup(order: OrderRequest): Boolean =
        !order.isDelivery && payment(order) == LitePayment.CashAtPickup

    fun canPaidSendToKitchen(order: LiteAppOrder): Boolean =
        order.awaitingCounterPayment &&
            order.order.status in setOf(OrderRequestStatus.Accepted, OrderRequestStatus.Preparing)

    fun canPaymentReceived(order: LiteAppOrder): Boolean =
        kitchenWaits(order) && order.order.isTransfer && payment(order.order) == LitePayment.SlipToCheck

    fun collectsAtHandover(order: LiteAppOrder): Boolean =
        isCashPickup(order.order) && !order.paidAtCounter && !order.awaitingCounterPayment &&
            order.order.status in setOf(
                OrderRequestStatus.Accepted,
                OrderRequestStatus.Preparing,
                OrderRequestStatus.ReadyForPickup,
            )

    fun takesCashAtCounter(order: LiteAppOrder): Boolean =
        kitchenWaits(order) && !order.order.isTransfer

    fun handover(order: LiteAppOrder): HandoverAction = when {
        !order.order.isDelivery -> HandoverAction.Complete
        // A delivery is dispatched only before a pickup is marked and before it is out for
        // delivery. After that there is no action.
        order.pickedUpAt == null && order.order.status != OrderRequestStatus.OutForDelivery -> HandoverAction.Dispatch
        else -> HandoverAction.None
    }

    /**
     * Order matters: a verified transfer is Paid, and a transfer with a slip is checked before one
     * without.
     */
    fun payment(order: OrderRequest): LitePayment = when {
        order.isPaymentVerified -> LitePayment.Paid
        order.isTransfer && order.hasPaymentSlip -> LitePayment.SlipToCheck
        order.isTransfer -> LitePayment.WaitingForPayment
        order.isDelivery -> LitePayment.CashOnDelivery
        else -> LitePayment.CashAtPickup
    }

    /** A self-delivered order that is out for delivery can be marked delivered. */
    fun canMarkDelivered(order: LiteAppOrder): Boolean =
        order.order.khaiSelfDelivery && order.order.isDelivery &&
            order.order.status == OrderRequestStatus.OutForDelivery

    /** A Khai delivery can no longer be cancelled once the rider picked it up. */
    fun cancellationBlockedByPickup(order: LiteAppOrder): Boolean =
        order.order.isKhaiDelivery &&
            (order.pickedUpAt != null || order.order.status == OrderRequestStatus.OutForDelivery)

    /** NO RIDER is offered only for an accepted order still waiting for a rider. */
    fun canCancelNoRider(order: LiteAppOrder): Boolean =
        !cancellationBlockedByPickup(order) &&
            order.order.status in setOf(
                OrderRequestStatus.Accepted,
                OrderRequestStatus.Preparing,
                OrderRequestStatus.ReadyForPickup,
            ) &&
            payWaitingFor(order) == PayWait.Rider

    /** A failed call's notice is outdated once the order is gone or its status moved on. */
    fun noticeOutdated(failed: FailedOrderCall?, today: List<LiteAppOrder>): Boolean {
        // A null call is never outdated.
        failed ?: return false
        // An order missing from today's list counts as outdated.
        val order = today.firstOrNull { it.id == failed.id } ?: return true
        return order.order.status != failed.statusBefore
    }

    fun canHandOver(order: OrderRequest): Boolean =
        payment(order) in setOf(LitePayment.Paid, LitePayment.CashAtPickup, LitePayment.CashOnDelivery)

    /** Maps an ETA to the nearest preset ready-in minute value. */
    fun defaultReadyIn(etaAt: OffsetDateTime?, now: OffsetDateTime): Int {
        etaAt ?: return DEFAULT_READY_IN
        val etaMinutes = Duration.between(now, etaAt).toMinutes()
        // An ETA now or already past maps to the smallest choice.
        if (etaMinutes <= 0) return READY_IN_CHOICES.first()
        // toMinutes truncates. On a tie minBy keeps the earlier choice: 20 minutes is 5 from both
        // 15 and 25 and gives 15. 12 minutes gives 10, and 13 gives 15.
        return READY_IN_CHOICES.minBy { abs(it - etaMinutes) }
    }

    fun readyAt(order: LiteAppOrder, readyInMinutes: Int?): OffsetDateTime? {
        val acceptedAt = order.order.acceptedAt
        return when {
            // Once payment came after accepting, a known ETA wins over the ready-in minutes.
            paidAfterAccept(order) && order.etaAt != null -> order.etaAt
            acceptedAt != null && readyInMinutes != null ->
                acceptedAt.plusMinutes(readyInMinutes.toLong())

            else -> order.etaAt
        }
    }

    /** Paid at the counter, or payment verified after the order was accepted. */
    fun paidAfterAccept(order: LiteAppOrder): Boolean =
        order.paidAtCounter ||
            (order.paymentVerifiedAt != null &&
                order.order.acceptedAt != null &&
                order.paymentVerifiedAt.isAfter(order.order.acceptedAt))

    /** The cooking track length: from payment (when paid after accepting) or acceptance
     *  to the ready time. */
    fun cookingSeconds(order: LiteAppOrder, readyInMinutes: Int?): Long {
        // Paid after accepting starts the track at the counter payment time, else at the
        // verification time. Otherwise, or when both are null, it starts at acceptance.
        val start = (if (paidAfterAccept(order)) {
            order.paidAtCounterAt ?: order.paymentVerifiedAt
        } else {
            null
        }) ?: order.order.acceptedAt
        val end = readyAt(order, readyInMinutes)
        val total = if (start != null && end != null) Duration.between(start, end).seconds else null
        // Falls back when either end is unknown or the span is not positive. The ready-in minutes
        // are used first, then 15 minutes. For example, a ready-in of 25 gives 1500 s, and no
        // ready-in gives 900 s.
        return total?.takeIf { it > 0 } ?: (readyInMinutes?.times(60L)) ?: (DEFAULT_READY_IN * 60).toLong()
    }

    fun secondsLeft(endAt: OffsetDateTime?, now: OffsetDateTime): Long? =
        endAt?.let { Duration.between(now, it).seconds.coerceAtLeast(0) }

    /** Countdown display as MM:SS. */
    fun clock(totalSeconds: Long?): String {
        totalSeconds ?: return "--:--"
        // For example, 65 s gives "01:05". Minutes are not capped, so 6000 s gives "100:00".
        return String.format(Locale.ROOT, "%02d:%02d", totalSeconds / 60, totalSeconds % 60)
    }

    /** Maps an online order to the alarm card. */
    fun alarmOrder(order: LiteAppOrder): AlarmOrder =
        AlarmOrder(
            id = order.id.toString(),
            source = AlarmSource.OnlineStore,
            number = order.order.orderNo ?: "",
            channelName = if (order.order.isKhaiDelivery) "KhaiDelivery" else "Web shop",
            fulfilment = if (order.order.isDelivery) AlarmFulfilment.Delivery
            else AlarmFulfilment.Pickup,
            amount = forYou(order.order, emptyMap()),
            payment = if (order.order.isTransfer) AlarmPayment.AfterAcceptance
            else AlarmPayment.PayAtPickup,
            items = order.order.items.map {
                // stripTrailingZeros alone can give "1E+1" for 10.00, and toPlainString keeps it
                // as "10". 2.000 shows as "2".
                AlarmItem(it.quantity.stripTrailingZeros().toPlainString(), it.name)
            },
            placedAtMs = order.order.orderMade?.toInstant()?.toEpochMilli(),
        )

    /** Checks the EMVCo QR format: the 0002 header, the 6304 CRC tag and the closing CRC-16.
     *  This checks the format only, not whether money came in. */
    fun isPaymentQr(text: String): Boolean {
        val trimmed = text.trim()
        // The minimum length of 20 also keeps the substring calls below in range. The text must
        // start with "0002" and two digits, so any other header is refused before the CRC is
        // computed.
        if (trimmed.length !in 20..1024 || !QR_FORMAT.matches(trimmed.take(6))) return false
        // Tag 63 with length 04 must sit directly before the four CRC characters.
        if (trimmed.substring(trimmed.length - 8, trimmed.length - 4) != "6304") return false
        // CRC-16 with start value 0xFFFF and polynomial 0x1021, run over every character except
        // the last four, so the "6304" tag is part of the checksummed text. The string is encoded
        // with Kotlin's default UTF-8.
        val expected = trimmed.dropLast(4).toByteArray().fold(0xFFFF) { sum, byte ->
            var crc = sum xor ((byte.toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if ((crc and 0x8000) != 0) ((crc shl 1) xor 0x1021) and 0xFFFF
                else (crc shl 1) and 0xFFFF
            }
            crc
        }
        // The hex is compared ignoring case, so a lower-case CRC is accepted.
        return "%04X".format(expected).equals(trimmed.substring(trimmed.length - 4), ignoreCase = true)
    }

    /** The order number to call out at QSR and Coffee counters; none for the others. */
    fun callNumber(counter: LiteFnbCounter, order: OrderRequest): String? = when (counter) {
        LiteFnbCounter.Qsr, LiteFnbCounter.Coffee -> order.orderNo?.trim()?.takeIf { it.isNotEmpty() }
        LiteFnbCounter.FullService, LiteFnbCounter.MixedRice -> null
    }

    fun cardTitle(order: OrderRequest): String =
        listOf(order.orderNo.orEmpty().trim(), firstName(order)).filter { it.isNotEmpty() }.joinToString("  ")

    fun optionsText(line: OrderLine): String = line.options.joinToString(", ")

    fun lineSummary(line: OrderLine): String {
        val options = optionsText(line).let { if (it.isEmpty()) "" else " ($it)" }
        return "${quantity(line.quantity)} x ${line.name}$options"
    }

    fun firstName(order: OrderRequest): String =
        order.customerName.trim().substringBefore(' ')

    fun quantity(q: BigDecimal): String = q.stripTrailingZeros().toPlainString()

    /** The state shown on a list tile, with minutes or seconds left where they apply. */
    data class ListStatus(val kind: Kind, val minutes: Long? = null, val seconds: Long? = null) {
        enum class Kind { Answer, New, WaitingForCustomer, NotPaid, SlipToCheck, Making, Ready, OnTheWay, PickedUp, Delivered, Cancelled, Refused }
    }

    fun listStatus(order: LiteAppOrder, readyInMinutes: Int?, now: OffsetDateTime): ListStatus {
        val op = order.order
        return when (stage(order)) {
            // Without an answer deadline, a New order shows plain New.
            LiteStage.New -> op.acceptBy?.let { ListStatus(ListStatus.Kind.Answer, seconds = secondsLeft(it, now)) }
                ?: ListStatus(ListStatus.Kind.New)
            LiteStage.WaitingForCustomer -> ListStatus(ListStatus.Kind.WaitingForCustomer)
            LiteStage.AwaitingPayment -> ListStatus(
                if (payment(op) == LitePayment.SlipToCheck) ListStatus.Kind.SlipToCheck
                else ListStatus.Kind.NotPaid,
            )
            // Minutes from now to the ready time, rounded up; none once it has passed.
            LiteStage.Cooking -> {
                val left = secondsLeft(readyAt(order, readyInMinutes), now)
                // Rounds up to whole minutes: 61 s gives 2, 1 s gives 1. Zero seconds gives 0,
                // which becomes null.
                val minutes = left?.let { (it + 59) / 60 }?.takeIf { it > 0 }
                ListStatus(ListStatus.Kind.Making, minutes = minutes)
            }
            LiteStage.Ready -> ListStatus(ListStatus.Kind.Ready)
            LiteStage.Done -> when {
                op.status == OrderRequestStatus.OutForDelivery -> ListStatus(ListStatus.Kind.OnTheWay)
                op.isDelivery -> ListStatus(ListStatus.Kind.Delivered)
                else -> ListStatus(ListStatus.Kind.PickedUp)
            }
            LiteStage.Closed -> ListStatus(
                if (op.status == OrderRequestStatus.Rejected) ListStatus.Kind.Refused else ListStatus.Kind.Cancelled,
            )
        }
    }

    fun finished(order: OrderRequest): Boolean =
        order.status in setOf(
            OrderRequestStatus.Completed,
            OrderRequestStatus.Delivered,
            OrderRequestStatus.Cancelled,
            OrderRequestStatus.Rejected,
        )

    /** Neither verified nor paid at the counter, and not yet completed or delivered. */
    fun notPaid(order: LiteAppOrder): Boolean =
        !order.order.isPaymentVerified && !order.paidAtCounter &&
            order.order.status != OrderRequestStatus.Completed &&
            order.order.status != OrderRequestStatus.Delivered

    /** A payment method other than QR, PromptPay, cash or COD counts as a bank transfer. */
    fun isBankTransfer(order: LiteAppOrder): Boolean {
        val method = order.order.paymentMethod?.trim().orEmpty()
        // Null or blank means no transfer. Names are trimmed but matched with case, so "cash"
        // counts as a bank transfer.
        return method.isNotEmpty() && method !in setOf("QR", "PromptPay", "Cash", "COD")
    }

    enum class PayWord { CashAtCounter, PayAtPickup, PaidByQr, PaidByTransfer, PaidAtCounter, NotPaidYet, SlipToCheck, CashOnDelivery }

    fun payWord(order: LiteAppOrder): PayWord {
        // Counter payment overrides every other payment state.
        if (order.paidAtCounter) return PayWord.PaidAtCounter
        // Cash collected at handover while the order is cooking or ready.
        if (collectsAtHandover(order) &&
            stage(order) in setOf(LiteStage.Cooking, LiteStage.Ready))
            return PayWord.PayAtPickup
        return when (payment(order.order)) {
            LitePayment.Paid ->
                if (isBankTransfer(order)) PayWord.PaidByTransfer else PayWord.PaidByQr
            LitePayment.SlipToCheck -> PayWord.SlipToCheck
            LitePayment.WaitingForPayment -> PayWord.NotPaidYet
            LitePayment.CashAtPickup -> PayWord.CashAtCounter
            LitePayment.CashOnDelivery -> PayWord.CashOnDelivery
        }
    }

    enum class HowWord { Pickup, KhaiRider, OwnRider }

    fun howWord(order: OrderRequest): HowWord = when {
        !order.isDelivery -> HowWord.Pickup
        order.khaiSelfDelivery -> HowWord.OwnRider
        else -> HowWord.KhaiRider
    }

    /** The oldest other order that is new or awaiting payment. */
    fun nextWaiting(orders: List<LiteAppOrder>, except: UUID?): LiteAppOrder? =
        orders.filter {
            it.id != except && stage(it) in setOf(LiteStage.New, LiteStage.AwaitingPayment)
        }.minByOrNull { it.order.orderMade ?: OffsetDateTime.MAX }

    /** A local pick-up mark wins; otherwise the first timed change to out-for-delivery,
     *  delivered or completed. */
    fun handedOverAt(order: LiteAppOrder): OffsetDateTime? =
        order.pickedUpAt
            ?: order.order.statusHistory.firstOrNull {
                // Takes the first timed entry in history order, not the earliest time.
                it.to in setOf(
                    OrderRequestStatus.OutForDelivery,
                    OrderRequestStatus.Delivered,
                    OrderRequestStatus.Completed,
                ) &&
                    it.at != null
            }?.at

    /** Minutes from the order to its handover, as an estimate. */
    fun orderToBagMinutes(order: LiteAppOrder): Long? {
        val start = order.order.orderMade ?: return null
        val end = handedOverAt(order) ?: return null
        // toMinutes truncates. A handover before the order time gives null.
        return Duration.between(start, end).toMinutes().takeIf { it >= 0 }
    }

    /** Rounds the amount due to the country's cash increment. */
    fun cashDue(due: BigDecimal, country: String?): BigDecimal {
        val increment = OrganizationMoneySettings().resolve(country).increment
        val rounded = if (increment.signum() > 0)
            // Divides to whole increments with HALF_UP, then scales back up. For example, 12.37
            // with an increment of 0.25 gives 49.48, which rounds to 49 and yields 12.25. A zero
            // or negative increment leaves the amount unrounded.
            due.divide(increment, 0, RoundingMode.HALF_UP).multiply(increment)
        else due
        return rounded.setScale(2, RoundingMode.HALF_UP)
    }

    private fun notes(country: String?): List<BigDecimal> {
        // The country code is trimmed and upper-cased before matching.
        val largest = if (country?.trim()?.uppercase() == "TH")
            listOf(20, 50, 100, 500, 1000)
        else
            listOf(1, 5, 10, 20, 50, 100)
        return largest.map { BigDecimal(it) }
    }

    /** The two bills offered above the amount due. */
    fun nextNotes(due: BigDecimal, country: String?): List<BigDecimal> {
        // A note equal to the amount due is not offered. Under TH, 600 leaves only 1000, so the
        // second bill offered is 2000.
        val above = notes(country).filter { it > due }
        if (above.size >= 2) return above.take(2)
        // Past the notes: the next multiple of the largest note, and one more of it.
        val top = notes(country).last()
        val first = above.firstOrNull()
            ?: due.divide(top, 0, RoundingMode.FLOOR).add(BigDecimal.ONE).multiply(top)
        return listOf(first, first.add(top)).distinct().take(2)
    }

    /** Change owed for [given]; never negative. */
    fun change(due: BigDecimal, given: BigDecimal): BigDecimal =
        given.subtract(due).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)

    fun sortAt(order: OrderRequest): OffsetDateTime? =
        (if (finished(order)) order.statusHistory.lastOrNull { it.at != null }?.at else null) ?: order.orderMade

    enum class AcceptLabel { CustomerPays, AcceptAndCook, AcceptAndMake }

    const val DEFAULT_READY_IN = 15
    val READY_IN_CHOICES: List<Int> = listOf(10, 15, 25)

    private val QR_FORMAT = Regex("""0002[0-9]{2}""")

    /** Code for an order rejected because every item was marked Cant. */
    const val ALL_CANT_CODE = "IngredientFinished"

    const val NO_RIDER_CODE = "NoRider"

    const val TOO_BUSY_CODE = "TooBusy"

    const val NO_SHOW_CODE = "NoShow"

    const val NOT_RECEIVED_CODE = "PaymentNotReceived"

    private val NEEDS_CASHIER = setOf(
        LiteStage.New, LiteStage.WaitingForCustomer, LiteStage.AwaitingPayment,
        LiteStage.Cooking, LiteStage.Ready,
    )

    fun payRider(order: LiteAppOrder): BigDecimal? {
        val op = order.order
        // Only deliveries done by a Khai rider, with a positive amount.
        return if (op.isDelivery && !op.khaiSelfDelivery && op.payRiderSen > 0)
            // The amount is in hundredths, so 4550 gives 45.50.
            BigDecimal.valueOf(op.payRiderSen, 2) else null
    }

    fun riderHandover(order: LiteAppOrder): RiderHandover? {
        val op = order.order
        return if (op.isDelivery && !op.khaiSelfDelivery)
            RiderHandover.of(op.payRiderSen, op.shopPaysRiderSen) else null
    }

    /** Who an unpaid transfer order is waiting on. */
    fun payWaitingFor(order: LiteAppOrder): PayWait? {
        val op = order.order
        // Only unpaid transfers wait on someone, so every other payment state returns null here.
        // That also keeps canCancelNoRider false for them.
        if (payment(op) != LitePayment.WaitingForPayment) return null
        // The server's own reason first.
        op.payWaitingFor?.let { word -> return PayWait.values().firstOrNull { it.name.equals(word, true) } }
        return when {
            op.status == OrderRequestStatus.Pending -> PayWait.Shop
            // Waits for a rider only when neither a driver id nor a rider name is known.
            op.isDelivery && !op.khaiSelfDelivery && op.driverId == null &&
                order.riderName == null -> PayWait.Rider
            else -> null
        }
    }

}
