/*
 * Holds QR gateway settings and derives static-QR availability and dynamic-QR use.
 */
package com.garnevel.core.model

// ── Payment Gateway Config ──

data class PaymentGatewayConfig(
    val staticQrText: String = "",
    val staticQrImageStoreId: String = "",
    val dynamicQrEnabled: Boolean = false,
    val accountHolderName: String = "",
    val currencyCode: String = "",
    val qrMode: String = "",
    val qrExpirySeconds: Int = 300,
    val pollingIntervalSeconds: Int = 3
) {
    val hasStaticQr: Boolean get() = staticQrText.isNotBlank()

    /**
     * A named qrMode decides, ignoring case; only a blank qrMode falls back to dynamicQrEnabled,
     * so mode "Static" with the flag set gives false.
     */
    val isDynamicQr: Boolean get() =
        qrMode.equals("Dynamic", ignoreCase = true) ||
        qrMode.equals("DynamicWithStaticFallback", ignoreCase = true) ||
        (qrMode.isBlank() && dynamicQrEnabled)
}
