package com.garnevel.feature.checkout

import java.util.UUID

/** A successful gateway capture for a payment: provider and its transaction id. */
data class GatewayCapture(
    val paymentId: UUID,
    val provider: String,
    val transactionId: String,
)
