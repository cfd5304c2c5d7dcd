package com.garnevel.retail.lite.ui

/**
 * Routes a ringing refusal: a `QrRequired` reason calls [onQrRequired], any
 * other non-null reason calls [fallback], and a null reason does nothing.
 */
fun handleRetailRingingRefusal(
    reason: String?,
    onQrRequired: () -> Unit,
    fallback: () -> Unit,
) {
    // Matching is exact and case-sensitive, so any other spelling goes to fallback.
    when (reason) {
        null -> Unit
        "QrRequired" -> onQrRequired()
        else -> fallback()
    }
}
