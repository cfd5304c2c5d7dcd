package com.garnevel.core.litesignup

import com.garnevel.core.liteonline.DayHours
import com.garnevel.core.liteonline.delivery.DeliveryChange
import com.garnevel.core.liteonline.payments.PaymentsChange

/**
 * What the go-live hand-off collected — prep time, pickup/delivery toggles,
 * and the payment-link text.
 */
data class GoLiveRequest(
    val prepMinutes: Int?,
    val pickup: Boolean = true,
    val delivery: Boolean = true,
    val maxKm: Int = 3,
    val paymentQrText: String?,
    /** Optional opening hours; `null` = untouched. */
    val hours: List<DayHours>? = null,
    /** "Customer pays cash at pickup"; `null` = untouched. */
    val cashAtPickup: Boolean? = null,
    /** The delivery-setup changes; `null` = untouched. */
    val deliveryCharges: DeliveryChange? = null,
    /** The payments changes; `null` = untouched. */
    val payments: PaymentsChange? = null,
)
