package com.garnevel.core.liteonline.payments

/** Result of checking a payment QR: the decoded fields and whether its
 *  scheme and merchant name match what is expected. */
data class QrCheck(
    val paymentQrText: String,
    val scheme: String?,
    val expectedScheme: String?,
    val schemeMatches: Boolean = true,
    val merchantName: String? = null,
    val maskedAccountId: String? = null,
    val countryCode: String? = null,
    val nameDiffers: Boolean = false,
)
