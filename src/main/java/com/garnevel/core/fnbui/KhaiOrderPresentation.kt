package com.garnevel.core.fnbui

import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus

/**
 * Matches are exact and case-sensitive; any other payment method string is not cash at pickup.
 */
private val CASH_AT_PICKUP_METHODS = setOf("Cash", "COD", "CashOnDelivery")

/** Pick-up order, not delivered, paid with one of the cash methods. */
fun isCashAtPickup(order: OrderRequest): Boolean =
    order.method == DeliveryOptions.PickUp &&
        !order.isDelivery &&
        CASH_AT_PICKUP_METHODS.contains(order.paymentMethod)

/** Unpaid-Khai label key, or null when no unpaid label applies. */
fun khaiUnpaidPaymentLabel(order: OrderRequest): Int? {
    if (!order.isKhaiDelivery) return null
    // A verified payment or an attached slip suppresses the label whatever the status.
    if (order.isPaymentVerified || order.hasPaymentSlip) return null
    if (order.paymentStatus == "Refunded") return null
    // Cash-at-pickup orders never get an unpaid label.
    if (isCashAtPickup(order)) return null
    // Status picks the label only after every check above has passed.
    return when (order.status) {
        OrderRequestStatus.Pending -> R.string.kd_payment_after_accept
        OrderRequestStatus.Rejected, OrderRequestStatus.Cancelled -> R.string.kd_not_paid_yet
        else -> R.string.kd_waiting_for_payment
    }
}

/** Where the goodwill control shows: always in the refunds list, otherwise
 *  only for Khai delivery orders that are no longer pending. */
fun khaiGoodwillVisible(order: OrderRequest, inRefundsList: Boolean = false): Boolean =
    inRefundsList || (order.isKhaiDelivery && order.status != OrderRequestStatus.Pending)
