/*
 * Wraps an OrderRequest with optional delivery, rider and counter-payment details, each defaulting
 * to null or false so only known facts need be given. The id comes from the wrapped request, and
 * the companion holds string names matching several payment and kitchen fields.
 */
package com.garnevel.core.fnbui.liteorders

import com.garnevel.core.model.OrderRequest
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

data class LiteAppOrder(
    val order: OrderRequest,
    val etaAt: OffsetDateTime? = null,
    val riderName: String? = null,
    val riderAtShop: Boolean = false,
    val pickedUpAt: OffsetDateTime? = null,
    val deliveryWho: String? = null,
    val zoneName: String? = null,
    val deliveryFee: BigDecimal? = null,
    val distanceKm: BigDecimal? = null,
    val feeChangeBy: OffsetDateTime? = null,
    val awaitingCounterPayment: Boolean = false,
    val paidAtCounter: Boolean = false,
    val paidAtCounterAt: OffsetDateTime? = null,
    val paymentVerifiedAt: OffsetDateTime? = null,
    val kitchenReadyInMinutes: Int? = null,
    val payBy: OffsetDateTime? = null,
    val cashCollectionOperationId: UUID? = null,
) {
    /**
     * Computed on each read from the wrapped order, so a copy made with copy(order = ...) reports
     * the new request's id.
     */
    val id: UUID get() = order.orderRequestId

    companion object {
        const val FIELD_AWAITING_COUNTER_PAYMENT = "AwaitingCounterPayment"
        const val FIELD_PAID_AT_COUNTER = "PaidAtCounter"
        const val FIELD_PAID_AT_COUNTER_AT = "PaidAtCounterAt"
        const val FIELD_PAYMENT_VERIFIED_AT = "PaymentVerifiedAt"
        const val FIELD_KITCHEN_READY_IN = "KitchenReadyInMinutes"
        const val FIELD_PAY_BY = "PayBy"
    }
}
