/*
 * Turns configured payment types into till tender options: blank-named entries are dropped,
 * duplicates by paymentTypeId are collapsed, and each remaining entry is classified by its
 * normalized name and code plus its static-QR settings. If nothing survives, the built-in list is
 * returned instead.
 */
package com.garnevel.fullservice.lite.ui.checkout

import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.PaymentType
import java.util.Locale

/**
 * Builds the cashier tender list from the merchant's configured payment methods.
 * Falls back to built-in Cash/Card/QR when no configured method is usable.
 */
object TenderMethods {

    // Aliases (uppercase, alphanumeric-only) classifying a configured method.
    private val cashAliases = setOf("CASH")
    private val cardAliases = setOf("CARD", "EDCCARD", "CREDITCARD", "DEBITCARD")

    private val builtIn = listOf(
        TenderMethod("Cash", TenderMethod.Kind.Cash, PaymentChannel.Cash, code = "CASH"),
        TenderMethod("Card", TenderMethod.Kind.Card, PaymentChannel.Card, code = "CARD"),
        TenderMethod("QR Pay", TenderMethod.Kind.Qr, PaymentChannel.QR, code = "QR"),
    )

    fun compose(configured: List<PaymentType>): List<TenderMethod> {
        val mapped = configured
            .filter { it.name.isNotBlank() }
            .distinctBy { it.paymentTypeId }
            .map { pt ->
                val aliases = setOf(normalize(pt.name), normalize(pt.code))
                val cfg = pt.gatewayConfig
                val hasQr = cfg.hasStaticQr || cfg.staticQrImageStoreId.isNotBlank()
                val isQrName = aliases.any {
                    it in setOf("PROMPTPAY", "DUITNOW", "DUITNOWQR")
                }
                // Branch order sets precedence: Cash wins even when QR is configured, and Card
                // needs no QR signal. For example, "Credit Card" normalizes to CREDITCARD and
                // becomes Card, but it becomes Qr if it has a static QR.
                val kind = when {
                    pt.paymentChannel == PaymentChannel.Cash || aliases.any { it in cashAliases } ->
                        TenderMethod.Kind.Cash
                    !hasQr && !isQrName && aliases.any { it in cardAliases } -> TenderMethod.Kind.Card
                    hasQr || isQrName -> TenderMethod.Kind.Qr
                    else -> TenderMethod.Kind.External
                }
                TenderMethod(
                    label = pt.name,
                    kind = kind,
                    channel = pt.paymentChannel,
                    paymentTypeId = pt.paymentTypeId,
                    code = pt.code.ifBlank { normalize(pt.name) },
                    qrPayload = if (hasQr) cfg.staticQrText else "",
                    qrImageStoreId = cfg.staticQrImageStoreId,
                )
            }
        // The built-in methods are used when the input is empty or every entry has a blank name.
        return mapped.ifEmpty { builtIn }
    }

    private fun normalize(s: String): String =
        s.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }
}
