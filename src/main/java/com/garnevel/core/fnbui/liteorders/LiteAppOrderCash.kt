/*
 * Builds cash-in till movements for app orders paid in cash, and stores a pending cash action as a
 * short text record that can be read back. The collectsCash predicates ask LiteFnbOrderLogic about
 * payment and handover, and movement combines amount, title and a fixed id into one CashMovement.
 * Intent.confirms checks a fetched order against a decoded intent.
 */
package com.garnevel.core.fnbui.liteorders

import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.CashMovementType
import com.garnevel.core.model.OrderRequestStatus
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

object LiteAppOrderCash {
    /**
     * Rounds half-up to two decimals, so 12.345 becomes 12.35.
     */
    fun amount(order: LiteAppOrder): BigDecimal =
        order.order.grandTotal.setScale(2, RoundingMode.HALF_UP)

    /**
     * True only when the counter has neither taken nor awaited payment, payment is cash at pickup
     * and handover would complete the order.
     */
    fun collectsCash(order: LiteAppOrder): Boolean = !order.paidAtCounter &&
        !order.awaitingCounterPayment &&
        LiteFnbOrderLogic.payment(order.order) == LitePayment.CashAtPickup &&
        LiteFnbOrderLogic.handover(order) == HandoverAction.Complete

    fun collectsCashOnDelivered(order: LiteAppOrder): Boolean =
        LiteFnbOrderLogic.canMarkDelivered(order) &&
            LiteFnbOrderLogic.payment(order.order) == LitePayment.CashOnDelivery

    fun title(order: LiteAppOrder): String {
        val method = if (LiteFnbOrderLogic.payment(order.order) == LitePayment.CashOnDelivery)
            "cash on delivery"
        else
            "cash at pickup"
        // Blank parts are dropped, so a missing order number gives "Web shop cash at pickup" with
        // no double space.
        return listOf(channel(order), order.order.orderNo.orEmpty(), method)
            .filter { it.isNotBlank() }
            .joinToString(" ")
    }

    fun collectsCashOnPaid(order: LiteAppOrder): Boolean =
        LiteFnbOrderLogic.canPaidSendToKitchen(order)

    private fun channel(order: LiteAppOrder): String =
        if (order.order.isKhaiDelivery || order.order.channel == null) "KhaiDelivery" else "Web shop"

    /**
     * A name-based UUID, so the same order always yields the same movement id.
     */
    fun movementId(orderId: UUID): UUID =
        UUID.nameUUIDFromBytes("lite-app-order-cash:$orderId".toByteArray(Charsets.UTF_8))

    fun movement(
        order: LiteAppOrder,
        salesTillId: UUID,
        branchId: UUID?,
        createdBy: String?,
        now: OffsetDateTime = OffsetDateTime.now(),
    ): CashMovement {
        val orderNo = order.order.orderNo.orEmpty()
        return CashMovement(
            cashMovementId = movementId(order.id),
            salesTillId = salesTillId,
            type = CashMovementType.CashIn,
            directAmount = amount(order),
            category = "AppOrderCash",
            title = title(order),
            note = "${channel(order)} $orderNo ${order.id}".trim(),
            referenceNo = orderNo.ifBlank { order.id.toString() },
            timestamp = now,
            date = now.toLocalDate(),
            performedByName = createdBy,
        )
    }

    data class Intent(
        val orderId: UUID,
        val tillId: UUID,
        val delivered: Boolean,
        val cashCollectionOperationId: UUID? = null,
    ) {
        /**
         * The fourth field appears only when a collection id is set, which matches decode
         * accepting three or four fields.
         */
        fun encode(): String = "$orderId;$tillId;$delivered" +
            cashCollectionOperationId?.let { ";$it" }.orEmpty()

        /**
         * Completed always counts, and Delivered counts only for a delivered intent.
         */
        fun finished(status: OrderRequestStatus): Boolean =
            status == OrderRequestStatus.Completed ||
                (delivered && status == OrderRequestStatus.Delivered)

        fun confirms(order: LiteAppOrder): Boolean {
            if (order.id != orderId || !finished(order.order.status)) return false
            if (delivered) return true
            // A non-delivered intent never confirms a delivery order.
            if (order.order.isDelivery) return false
            val collectionId = order.cashCollectionOperationId
            // If the order has a collection id, it must equal the intent's, so an intent without
            // one fails.
            return if (collectionId != null) collectionId == cashCollectionOperationId
            else collectsCash(order)
        }

        companion object {
            fun decode(text: String): Intent? {
                val parts = text.split(';')
                if (parts.size !in 3..4) return null
                // A bad UUID, or a flag other than exactly "true" or "false", throws and is turned
                // into null.
                return runCatching {
                    Intent(
                        UUID.fromString(parts[0]),
                        UUID.fromString(parts[1]),
                        parts[2].toBooleanStrict(),
                        parts.getOrNull(3)?.let(UUID::fromString),
                    )
                }.getOrNull()
            }
        }
    }
}
