package com.garnevel.core.liteonline.payments

/** What we could glean locally from the QR payload. */
data class QrSummary(
    val hasQr: Boolean,
    val read: Boolean = false,
    val scheme: String? = null,
    val expectedScheme: String? = null,
    val merchantName: String? = null,
    val maskedAccountId: String? = null,
    val nameDiffers: Boolean = false,
)
