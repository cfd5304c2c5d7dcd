/*
 * Turns configured payment types into checkout tender options. Each one is classified by its
 * channel, name and code. If none qualify, it falls back to built-in Cash, Card and QR options.
 * Names and codes are compared after normalize reduces them to uppercase letters and digits, so
 * "Credit Card" matches CREDITCARD.
 */
package com.garnevel.coffee.lite.ui.checkout

import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.PaymentType
import java.util.Locale

object TenderMethods {
    private val cashAliases = setOf("CASH")
    private val cardAliases = setOf("CARD", "EDCCARD", "CREDITCARD", "DEBITCARD")

    private val builtIn = listOf(
        TenderMethod("Cash", TenderMethod.Kind.Cash, PaymentChannel.Cash, code = "CASH"),
        TenderMethod("Card", TenderMethod.Kind.Card, PaymentChannel.Card, code = "CARD"),
        TenderMethod("QR Pay", TenderMethod.Kind.Qr, PaymentChannel.QR, code = "QR"),
    )

    /**
     * Types with a blank name are dropped, and only the first entry for each paymentTypeId is kept
     * before mapping.
     */
    fun compose(configured: List<PaymentType>): List<TenderMethod> {
        val methods = configured
            .filter { it.name.isNotBlank() }
            .distinctBy { it.paymentTypeId }
            .map { paymentType ->
                val names = setOf(normalize(paymentType.name), normalize(paymentType.code))
                val hasStaticQr = paymentType.gatewayConfig.hasStaticQr
                val isDuitNow = names.any { it in setOf("PROMPTPAY", "DUITNOW", "DUITNOWQR") }
                val hasQrPayload = hasStaticQr || paymentType.gatewayConfig.staticQrImageStoreId.isNotBlank()

                // The order of checks matters: a Cash channel or cash alias wins first, then
                // static QR text or image, or a PromptPay/DuitNow name, gives Qr, then card
                // aliases, else External. For example, "Debit Card" with a QR image becomes Qr.
                val kind = when {
                    paymentType.paymentChannel == PaymentChannel.Cash -> TenderMethod.Kind.Cash
                    names.any { it in cashAliases } -> TenderMethod.Kind.Cash
                    hasQrPayload || isDuitNow -> TenderMethod.Kind.Qr
                    names.any { it in cardAliases } -> TenderMethod.Kind.Card
                    else -> TenderMethod.Kind.External
                }

                // When the code is blank, the normalized name is used instead; qrPayload is set
                // only when QR config exists.
                TenderMethod(
                    label = paymentType.name,
                    kind = kind,
                    channel = paymentType.paymentChannel,
                    paymentTypeId = paymentType.paymentTypeId,
                    code = paymentType.code.ifBlank { normalize(paymentType.name) },
                    qrPayload = if (hasQrPayload) paymentType.gatewayConfig.staticQrText else "",
                    qrImageStoreId = paymentType.gatewayConfig.staticQrImageStoreId,
                )
            }
        // If the input is empty or filtering leaves nothing, the built-in list is returned
        // instead.
        return methods.ifEmpty { builtIn }
    }

    private fun normalize(value: String): String =
        value.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }
}
