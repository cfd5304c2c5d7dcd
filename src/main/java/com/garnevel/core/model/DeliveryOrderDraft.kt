/*
 * Holds the inputs of a delivery order form as read-only values, so each edit is a copy with
 * changed fields. A blank draft uses the Phone channel, a Typed address and Auto fee mode.
 */
package com.garnevel.core.model

import java.util.UUID

/**
 * The distance and manual fee stay raw text in kmText and manualFeeText, so they are not checked
 * as numbers here.
 */
data class DeliveryOrderDraft(
    val channel: CounterDeliveryChannel = CounterDeliveryChannel.Phone,
    val phone: String = "",
    val customerName: String = "",
    val member: DeliveryMember? = null,
    val source: DeliveryAddressSource = DeliveryAddressSource.Typed,
    val savedIndex: Int = 0,
    val pinText: String = "",
    val addressText: String = "",
    val postalCode: String = "",
    val kmText: String = "",
    val zoneId: UUID? = null,
    val promoCode: String = "",
    val feeMode: DeliveryFeeMode = DeliveryFeeMode.Auto,
    val manualFeeText: String = "",
    val reason: String = "",
)
