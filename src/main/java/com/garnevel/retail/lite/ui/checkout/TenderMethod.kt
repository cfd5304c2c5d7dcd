package com.garnevel.retail.lite.ui.checkout

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PaymentChannel
import java.util.UUID

/**
 * A payment method the cashier can pick, built from the merchant's configured
 * payment types ([com.garnevel.core.model.PaymentType]), not only from the fixed
 * [com.garnevel.core.model.PaymentChannel] enum. A [TenderMethod] without a linked payment
 * type (e.g. the hardcoded [TenderMethods] fallback) carries no [paymentTypeId].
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
     * compose derives the kind from the type's name, code and static QR setup, apart from its
     * channel. So a method's kind and channel can disagree, as with PaidInApp on the QR channel.
     */
    enum class Kind {
        Cash,
        Card,
        Qr,
        /** Any other configured gateway (e-wallet etc.) — recorded against its configured channel. */
        External,
        /** Paid in the delivery app. */
        PaidInApp,
    }
}
