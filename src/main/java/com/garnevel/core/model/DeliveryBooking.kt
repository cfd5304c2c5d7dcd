/*
 * Holds one delivery booking: customer and address details, optional manual fee inputs, the fee
 * product and the quote that prices it.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class DeliveryBooking(
    val channel: CounterDeliveryChannel,
    val phone: String,
    val customerName: String,
    val customerId: UUID? = null,
    val isMember: Boolean = false,
    val isFirstOrder: Boolean = false,
    val source: DeliveryAddressSource,
    val address: String,
    val postalCode: String? = null,
    val location: GeoPoint? = null,
    val distanceKm: BigDecimal? = null,
    val zoneId: UUID? = null,
    val promoCode: String? = null,
    val manualFee: BigDecimal? = null,
    val manualReason: String? = null,
    val approvedBy: String? = null,
    val feeProductId: UUID,
    val quote: DeliveryQuote,
) {
    /**
     * The fee is read only from quote; manualFee is not consulted here.
     */
    val fee: BigDecimal get() = quote.fee
    /**
     * Any non-null manualFee makes the booking manual, whatever manualReason or approvedBy hold.
     */
    val isManual: Boolean get() = manualFee != null
}
