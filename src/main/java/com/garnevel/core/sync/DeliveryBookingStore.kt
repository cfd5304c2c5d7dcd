package com.garnevel.core.sync

import com.garnevel.core.model.DeliveryBooking
import com.garnevel.core.wire.DeliveryPricingCodec
import java.util.UUID

/**
 * Per-order [DeliveryBooking] store keyed by local order id, codec-serialized
 * through the key/value prefs. Corrupt or missing values read as null, and
 * write failures are ignored.
 */
class DeliveryBookingStore(
    private val read: (key: String) -> String?,
    private val write: (key: String, value: String?) -> Unit,
) {
    /**
     * Undecodable stored text reads as null, like a missing key.
     */
    fun get(orderId: UUID): DeliveryBooking? = runCatching {
        read(key(orderId))?.let(DeliveryPricingCodec::decodeBooking)
    }.getOrNull()

    fun put(orderId: UUID, booking: DeliveryBooking?) {
        runCatching { write(key(orderId), booking?.let(DeliveryPricingCodec::encodeBooking)) }
    }

    /**
     * Shares the "delivery." prefix with the pricing key, but UUID text never equals "pricing", so
     * they cannot collide.
     */
    private fun key(orderId: UUID) = "delivery.$orderId"
}
