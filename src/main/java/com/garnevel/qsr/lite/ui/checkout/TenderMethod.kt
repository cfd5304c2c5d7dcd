/*
 * Holds one checkout payment tile: its label, classified kind, channel, and optional payment type
 * id, code and static QR data.
 */
package com.garnevel.qsr.lite.ui.checkout

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PaymentChannel
import java.util.UUID

/**
 * Built-in fallback tiles leave paymentTypeId at EMPTY_UUID and QR fields empty.
 */
data class TenderMethod(
    val label: String,
    val kind: Kind,
    val channel: PaymentChannel,
    val paymentTypeId: UUID = EMPTY_UUID,
    val code: String = "",
    val qrPayload: String = "",
    val qrImageStoreId: String = ""
) {
    /**
     * External marks configured types that match no cash, QR or card alias.
     */
    enum class Kind { Cash, Card, Qr, External }
}
