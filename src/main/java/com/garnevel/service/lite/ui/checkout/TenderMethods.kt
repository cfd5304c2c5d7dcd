/*
 * Turns configured payment types into Checkout tender methods. Types with blank names are dropped,
 * and among duplicate ids the first one is kept. Each remaining type is classified as Cash, Qr,
 * Card or External from its channel and its normalized name and code.
 */
package com.garnevel.service.lite.ui.checkout

import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.PaymentType

/** Builds the payment methods shown on Checkout from configured payment types. */
object TenderMethods {
    fun compose(configured: List<PaymentType>): List<TenderMethod> {
        val methods = configured
            .filter { it.name.isNotBlank() }
            .distinctBy { it.paymentTypeId }
            .map { type ->
                val keys = setOf(normalize(type.name), normalize(type.code))
                val gateway = type.gatewayConfig
                // A static QR counts if flagged or if an image store id is set; only then is
                // qrPayload filled.
                val hasStaticQr = gateway.hasStaticQr || gateway.staticQrImageStoreId.isNotBlank()
                val dynamic = keys.any { it in PromptPayNames }
                // First match wins, so Cash beats QR and QR beats Card; "Credit Card" with a blank
                // code gives keys {"CREDITCARD", ""} and becomes Card.
                val kind = when {
                    type.paymentChannel == PaymentChannel.Cash -> TenderMethod.Kind.Cash
                    keys.any { it in CashAliases } -> TenderMethod.Kind.Cash
                    hasStaticQr || dynamic -> TenderMethod.Kind.Qr
                    keys.any { it in CardAliases } -> TenderMethod.Kind.Card
                    else -> TenderMethod.Kind.External
                }
                TenderMethod(
                    label = type.name,
                    kind = kind,
                    channel = type.paymentChannel,
                    paymentTypeId = type.paymentTypeId,
                    code = type.code.ifBlank { normalize(type.name) },
                    qrPayload = if (hasStaticQr) gateway.staticQrText else "",
                    qrImageStoreId = gateway.staticQrImageStoreId,
                )
            }
        // Also falls back when every type had a blank name.
        return methods.ifEmpty { BuiltInMethods }
    }

    /**
     * "Duit Now-QR" becomes "DUITNOWQR".
     */
    private fun normalize(name: String): String =
        name.uppercase().filter { it.isLetterOrDigit() }

    private val CashAliases = setOf("CASH")
    private val CardAliases = setOf("CARD", "EDCCARD", "CREDITCARD", "DEBITCARD")

    /** Normalized names of QR schemes that are treated as QR payments. */
    private val PromptPayNames = setOf("PROMPTPAY", "DUITNOW", "DUITNOWQR")

    private val BuiltInMethods = listOf(
        TenderMethod("Cash", TenderMethod.Kind.Cash, PaymentChannel.Cash, code = "CASH"),
        TenderMethod("Card", TenderMethod.Kind.Card, PaymentChannel.Card, code = "CARD"),
        TenderMethod("QR Pay", TenderMethod.Kind.Qr, PaymentChannel.QR, code = "QR"),
    )
}
