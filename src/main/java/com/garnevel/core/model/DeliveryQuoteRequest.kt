/*
 * Bundles the inputs for pricing one delivery: channel, subtotal, optional destination data
 * (distance, coordinates, postal code or zone), customer flags, promo code, delivery time and an
 * optional manual fee with its reason.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDateTime

data class DeliveryQuoteRequest(
    val channel: DeliveryChannel = DeliveryChannel.Online,
    val subtotal: BigDecimal = BigDecimal.ZERO,
    val distanceKm: BigDecimal? = null,
    val location: GeoPoint? = null,
    val shopLocation: GeoPoint? = null,
    val postalCode: String? = null,
    val zoneId: java.util.UUID? = null,
    val isMember: Boolean = false,
    val isFirstOrder: Boolean = false,
    val promoCode: String? = null,
    val deliveryTime: LocalDateTime = LocalDateTime.now(),
    val manualFee: BigDecimal? = null,
    val manualReason: String? = null
)
