/*
 * Holds one checkout payment option: its label, kind and channel, plus an optional payment type
 * id, code and static QR fields.
 */
package com.garnevel.coffee.lite.ui.checkout

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PaymentChannel
import java.util.UUID

data class TenderMethod(
    val label: String,
    val kind: Kind,
    val channel: PaymentChannel,
    val paymentTypeId: UUID = EMPTY_UUID,
    val code: String = "",
    val qrPayload: String = "",
    val qrImageStoreId: String = "",
) {
    enum class Kind { Cash, Card, Qr, External }
}
