package com.garnevel.service.lite.ui.checkout

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PaymentChannel

import java.util.UUID

/**
 * A payment method offered at checkout.
 */
data class TenderMethod(
    val label: String,
    val kind: Kind,
    val channel: PaymentChannel,
    /** Id of the payment type; EMPTY_UUID when none is set. */
    val paymentTypeId: UUID = EMPTY_UUID,
    /** Code of the payment type, or "" if none. */
    val code: String = "",
    /** QR payload, or "" if not configured. */
    val qrPayload: String = "",
    val qrImageStoreId: String = "",
) {
    /**
     * Any exhaustive `when` over Kind must cover all four values, so adding one stops such
     * expressions from compiling.
     */
    enum class Kind { Cash, Card, Qr, External }
}
