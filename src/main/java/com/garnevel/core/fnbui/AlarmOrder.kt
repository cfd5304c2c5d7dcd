package com.garnevel.core.fnbui

import java.math.BigDecimal

/**
 * An order for the new-order alarm to call out. The alarm's own model, built
 * from a snapshot of the order.
 */
data class AlarmOrder(
    val id: String,
    val source: AlarmSource,
    /** `"#42"`, `"QR Table 12"`. */
    val number: String,
    val channelName: String = "",
    val fulfilment: AlarmFulfilment = AlarmFulfilment.Pickup,
    val address: String = "",
    val tableNo: String = "",
    /** Scheduled time; empty when it is for now. */
    val scheduledAt: String = "",
    val amount: BigDecimal? = null,
    val payment: AlarmPayment = AlarmPayment.Unknown,
    val items: List<AlarmItem> = emptyList(),
    /** Epoch millis when the order was placed, or `null` when unknown. */
    val placedAtMs: Long? = null,
    /** Epoch millis by which the order must be answered; `null` = no deadline. */
    val answerByMs: Long? = null,
    /** Whether the order can be accepted. */
    val acceptable: Boolean = true,
)
