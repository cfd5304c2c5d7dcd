package com.garnevel.mixedrice.lite.ui.checkout

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PaymentChannel
import java.util.UUID

/**
 * One selectable payment method shown in the checkout tender panel.
 *
 * A tender is built either from a configured [PaymentType][com.garnevel.core.model.PaymentType]
 * ([TenderMethods.compose]), carrying that type's id, code and any static QR data, or, when
 * nothing usable is configured, from one of the built-in defaults in [TenderMethods].
 *
 * @param paymentTypeId The id of the payment type this tender came from, or
 * [EMPTY_UUID][com.garnevel.core.model.EMPTY_UUID] for a built-in fallback.
 * @param code The code for this tender (e.g. `CASH`, `CARD`, or a merchant's own code).
 * @param qrPayload The static QR text for this tender; empty when the type has no static QR data.
 * @param qrImageStoreId The static QR image store id for this tender, or empty when none is configured.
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
    /** How this tender collects payment. */
    enum class Kind {
        /** Cash payment. */
        Cash,

        /** Card payment. */
        Card,

        /** QR payment. */
        Qr,

        /** Any other configured payment type. */
        External,
    }
}
