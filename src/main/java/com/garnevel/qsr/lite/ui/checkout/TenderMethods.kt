package com.garnevel.qsr.lite.ui.checkout

import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.PaymentType

/**
 * Builds the checkout tender (payment method) tiles from the configured payment types.
 *
 * Each tile is classified into a [TenderMethod.Kind] from its payment channel/name.
 */
internal object TenderMethods {

    private val cashAliases = setOf("CASH")
    /**
     * Aliases are matched after normalize, so "Credit Card" and "credit-card" both become
     * CREDITCARD.
     */
    private val cardAliases = setOf("CARD", "EDCCARD", "CREDITCARD", "DEBITCARD")

    private val builtIn = listOf(
        TenderMethod(label = "Cash", kind = TenderMethod.Kind.Cash, channel = PaymentChannel.Cash, code = "CASH"),
        TenderMethod(label = "Card", kind = TenderMethod.Kind.Card, channel = PaymentChannel.Card, code = "CARD"),
        TenderMethod(label = "QR Pay", kind = TenderMethod.Kind.Qr, channel = PaymentChannel.QR, code = "QR")
    )

    /**
     * Build the ordered tender tiles from the configured payment types, keeping their order.
     * Falls back to the built-in Cash/Card/QR row when nothing is configured.
     */
    fun compose(configured: List<PaymentType>): List<TenderMethod> {
        // Skip blank names and dedup by paymentTypeId.
        val result = configured
            .filter { it.name.isNotBlank() }
            .distinctBy { it.paymentTypeId }
            .map { pt ->
                val aliases = setOf(normalize(pt.name), normalize(pt.code))
                // Either static QR setting alone is enough to mark the type as QR.
                val isQr = pt.gatewayConfig.hasStaticQr ||
                    (!pt.gatewayConfig.staticQrImageStoreId.isBlank()) ||
                    aliases.any { it in setOf("PROMPTPAY", "DUITNOW", "DUITNOWQR") }
                // Order decides ties: the Cash channel or a cash alias beats QR settings, and QR
                // beats card aliases, so a type named "Card" with a static QR becomes Qr.
                val kind = when {
                    pt.paymentChannel == PaymentChannel.Cash -> TenderMethod.Kind.Cash
                    aliases.any { it in cashAliases } -> TenderMethod.Kind.Cash
                    isQr -> TenderMethod.Kind.Qr
                    aliases.any { it in cardAliases } -> TenderMethod.Kind.Card
                    else -> TenderMethod.Kind.External
                }
                TenderMethod(
                    label = pt.name,
                    kind = kind,
                    channel = pt.paymentChannel,
                    paymentTypeId = pt.paymentTypeId,
                    code = pt.code.ifBlank { normalize(pt.name) },
                    qrPayload = when {
                        // A type classed as Qr only by its name alias, with no static QR setting,
                        // gets an empty payload.
                        pt.gatewayConfig.hasStaticQr ||
                            pt.gatewayConfig.staticQrImageStoreId.isNotBlank() -> pt.gatewayConfig.staticQrText
                        else -> ""
                    },
                    qrImageStoreId = pt.gatewayConfig.staticQrImageStoreId
                )
            }

        // The built-in row is also used when every configured type has a blank name.
        return result.ifEmpty { builtIn }
    }

    // Upper-cases and keeps only letters and digits, for alias matching.
    private fun normalize(name: String): String =
        name.uppercase().filter { it.isLetterOrDigit() }
}
