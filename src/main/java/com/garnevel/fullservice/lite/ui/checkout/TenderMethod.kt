package com.garnevel.fullservice.lite.ui.checkout

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PaymentChannel
import java.util.UUID

/**
 * A payment method the cashier can choose at the till, derived either from the
 * merchant's configured payment types or a built-in Cash/Card/QR fallback when
 * none are usable.
 */
data class TenderMethod(
    val label: String,
    val kind: Kind,
    val channel: PaymentChannel,
    val paymentTypeId: UUID = EMPTY_UUID,
    val code: String = "",
    val qrPayload: String = "",
    val qrImageStoreId: String = "",
) {
    /**
     * External marks a configured method with no cash, card or QR signal. The built-in fallback
     * never uses it.
     */
    enum class Kind { Cash, Card, Qr, External }
}
