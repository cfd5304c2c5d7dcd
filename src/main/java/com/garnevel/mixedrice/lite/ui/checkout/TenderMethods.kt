package com.garnevel.mixedrice.lite.ui.checkout

import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.PaymentType
import com.garnevel.mixedrice.lite.ui.checkout.TenderMethod.Kind

object TenderMethods {
    /**
     * Fixed fallback tenders used only when no usable [PaymentType]s are configured.
     */
    private val builtIn: List<TenderMethod> = listOf(
        TenderMethod("Cash", Kind.Cash, PaymentChannel.Cash, code = "CASH"),
        TenderMethod("Card", Kind.Card, PaymentChannel.Card, code = "CARD"),
        TenderMethod("QR Pay", Kind.Qr, PaymentChannel.QR, code = "QR"),
    )

    private val cashAliases = setOf("CASH")
    /**
     * Compared against normalized values, so entries must be uppercase letters and digits only.
     */
    private val cardAliases = setOf("CARD", "EDCCARD", "CREDITCARD", "DEBITCARD")

    /**
     * Maps the merchant's configured [PaymentType]s to tiles. The display label is the configured
     * [PaymentType.name], while [TenderMethod.code] carries [PaymentType.code] when present
     * (falling back to the normalized name).
     *
     * Kind precedence: a cash channel or cash alias gives [Kind.Cash]; otherwise static QR data or a
     * QR alias gives [Kind.Qr]; otherwise a card alias gives [Kind.Card]; anything else is
     * [Kind.External]. Types with a blank name are skipped and duplicate ids keep their first entry.
     *
     * @param configured Active payment types for the store.
     * @return The methods to render, or [builtIn] when no configured type remains.
     */
    fun compose(configured: List<PaymentType>): List<TenderMethod> {
        // Blank names are filtered before distinctBy, so a blank-named entry cannot hide a later
        // named one with the same id.
        val methods = configured
            .asSequence()
            .filter { it.name.isNotBlank() }
            .distinctBy { it.paymentTypeId }
            .map { type ->
                val names = setOf(type.name.normalized(), type.code.normalized())
                val hasQrMetadata = type.gatewayConfig.hasStaticQr || type.gatewayConfig.staticQrImageStoreId.isNotBlank()
                val configuredQr = names.any { it in setOf("PROMPTPAY", "DUITNOW", "DUITNOWQR") }
                // Branch order sets precedence: a cash-channel type with static QR data stays
                // Cash, and a card alias with QR data becomes Qr.
                val kind = when {
                    type.paymentChannel == PaymentChannel.Cash -> Kind.Cash
                    names.any { it in cashAliases } -> Kind.Cash
                    hasQrMetadata || configuredQr -> Kind.Qr
                    names.any { it in cardAliases } -> Kind.Card
                    else -> Kind.External
                }
                TenderMethod(
                    label = type.name,
                    kind = kind,
                    channel = type.paymentChannel,
                    paymentTypeId = type.paymentTypeId,
                    code = type.code.ifBlank { type.name.normalized() },
                    qrPayload = if (hasQrMetadata) {
                        // A type matched only by a QR alias gets an empty payload, though its
                        // image store id is still copied below.
                        type.gatewayConfig.staticQrText
                    } else {
                        ""
                    },
                    qrImageStoreId = type.gatewayConfig.staticQrImageStoreId,
                )
            }
            .toList()
        // Empty input, or input where every name is blank, yields the built-in tenders.
        return methods.ifEmpty { builtIn }
    }

    /** Uppercases and strips non-alphanumerics so "Prompt Pay"/"PROMPTPAY" normalize to one alias. */
    private fun String.normalized(): String {
        // For example, "Debit Card" normalizes to "DEBITCARD".
        return uppercase().filter { it.isLetterOrDigit() }
    }
}
