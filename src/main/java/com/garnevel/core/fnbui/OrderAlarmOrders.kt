package com.garnevel.core.fnbui

import com.garnevel.core.model.OrderChannel
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Builds [AlarmOrder]s from the [OrderRequest] feed.
 *
 * **Diner feed.** Self-service diner rounds are not an [OrderRequest]; the
 * host composes them in with [dinerRound].
 */
object OrderAlarmOrders {

    /** The two feeds an alarm card can come from. */
    const val FEED_ONLINE = "online"
    const val FEED_DINER = "diner"

    /**
     * Must equal FEED_DINER followed by a colon, so diner ids share the "feed:uuid" shape of
     * onlineId and dinerTableId strips exactly this prefix.
     */
    private const val DINER_PREFIX = "diner:"

    /** Stable id for an online request ([OrderRequest.orderRequestId]). */
    fun onlineId(orderRequestId: UUID) = "$FEED_ONLINE:$orderRequestId"

    /** Stable id for a diner round, from its table's UUID. */
    fun dinerId(tableId: UUID) = "$DINER_PREFIX$tableId"

    /** Recover the table UUID from a diner alarm id, or null. */
    fun dinerTableId(alarmId: String): UUID? =
        if (alarmId.startsWith(DINER_PREFIX))
            /**
             * A malformed suffix yields null instead of throwing. Online ids never reach the parse
             * because their prefix differs.
             */
            runCatching { UUID.fromString(alarmId.removePrefix(DINER_PREFIX)) }.getOrNull()
        else null

    /**
     * Classify an [OrderRequest] into one of the four [AlarmSource]s.
     *
     * "Delivery platform" comes from the platform string, the channel, or the
     * source, whichever is populated.
     */
    fun sourceOf(order: OrderRequest): AlarmSource = when {
        // Branch order decides ties, and the first match wins. A platform order that also has a
        // table number is still DeliveryPlatform.
        !order.externalPlatform.isNullOrBlank() ||
            order.channel == OrderChannel.ThirdPartyApp ||
            order.source.equals("Marketplace", ignoreCase = true) -> AlarmSource.DeliveryPlatform

        // A table number outranks staff channels, so a telephone order with a table number
        // classifies as TableQr.
        order.channel == OrderChannel.SelfService ||
            !order.tableNumber.isNullOrBlank() ||
            order.source.equals("SmartWaiter", ignoreCase = true) ||
            order.source.equals("QR", ignoreCase = true) -> AlarmSource.TableQr

        // Reached only when neither a platform signal nor a table signal is present.
        order.channel in STAFF_CHANNELS ||
            order.source.equals("Stall", ignoreCase = true) -> AlarmSource.PhoneChat

        else -> AlarmSource.OnlineStore
    }

    /**
     * Only requests that are `Pending` and not waiting for the customer ring.
     */
    fun fromOnline(orders: List<OrderRequest>, zone: ZoneId = ZoneId.systemDefault()): List<AlarmOrder> =
        orders
            .filter { it.status == OrderRequestStatus.Pending && !it.waitingForCustomer }
            .map { fromOnline(it, zone) }

    /** Convert a single request. Assumes it is already ringable. */
    fun fromOnline(order: OrderRequest, zone: ZoneId = ZoneId.systemDefault()): AlarmOrder {
        val source = sourceOf(order)
        // Delivery is checked before the table number, so a delivery order that also carries a
        // table is Delivery.
        val fulfilment = when {
            order.isDelivery -> AlarmFulfilment.Delivery
            !order.tableNumber.isNullOrBlank() -> AlarmFulfilment.DineIn
            else -> AlarmFulfilment.Pickup
        }
        // A verified payment outranks every fulfilment heuristic.
        val payment = when {
            order.isPaymentVerified -> AlarmPayment.PaidOnline
            // Any non-null label here ranks above the transfer and cash-on-delivery flags.
            khaiUnpaidPaymentLabel(order) != null -> AlarmPayment.AfterAcceptance
            order.isTransfer -> AlarmPayment.AwaitingCheck
            order.isCashOnDelivery -> AlarmPayment.CashOnDelivery
            // Orders from an external platform count as paid online
            order.externalPlatform?.isNotBlank() == true -> AlarmPayment.PaidOnline
            // Relies on fulfilment above. Only pickup orders with no payment flag get PayAtPickup.
            fulfilment == AlarmFulfilment.Pickup -> AlarmPayment.PayAtPickup
            else -> AlarmPayment.Unknown
        }
        // For example, a request id ending in "a1b2" with no order number or external id gives
        // orderNo "A1B2". A grandTotal of zero or below falls back to total.
        return AlarmOrder(
            id = onlineId(order.orderRequestId),
            source = source,
            // Order number, else external id, else the last four characters
            // of the request id.
            number = order.orderNo?.takeIf { it.isNotBlank() }
                ?: order.externalOrderId?.takeIf { it.isNotBlank() }
                ?: order.orderRequestId.toString().takeLast(4).uppercase(),
            channelName = if (order.isKhaiDelivery) "KhaiDelivery"
                else order.externalPlatform ?: "",
            fulfilment = fulfilment,
            address = order.deliveryAddressLine1 ?: "",
            tableNo = order.tableNumber ?: "",
            scheduledAt = order.scheduledPickup?.atZoneSameInstant(zone)?.format(HHMM) ?: "",
            amount = order.grandTotal.takeIf { it.signum() > 0 } ?: order.total,
            payment = payment,
            items = order.items.map { line ->
                AlarmItem(
                    quantity = line.quantity.quantityText(),
                    name = line.name,
                    spokenName = line.spokenName,
                )
            },
            placedAtMs = order.orderMade?.toInstant()?.toEpochMilli(),
            // Only Khai delivery orders carry an answer deadline.
            answerByMs = order.acceptBy?.toInstant()?.toEpochMilli()
                .takeIf { order.isKhaiDelivery },
            acceptable = true,
        )
    }

    /**
     * One diner just sent their round. Fields a table round does not have
     * are left at their defaults.
     */
    fun dinerRound(tableId: UUID, tableNo: String): AlarmOrder = AlarmOrder(
        id = dinerId(tableId),
        source = AlarmSource.TableQr,
        number = tableNo.ifBlank { "QR" },
        fulfilment = AlarmFulfilment.DineIn,
        tableNo = tableNo,
        acceptable = false,
    )

    /** "2" not "2.0", "1.5" stays "1.5". */
    private fun java.math.BigDecimal.quantityText(): String =
        stripTrailingZeros().toPlainString()

    /**
     * 24-hour clock in the caller's zone, so 2:05 pm shows as "14:05".
     */
    private val HHMM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    // Channels worked by staff.
    private val STAFF_CHANNELS = setOf(
        OrderChannel.Telephone,
        OrderChannel.Sms,
        OrderChannel.WhatsApp,
        OrderChannel.LineOa,
        OrderChannel.Telegram,
    )
}
