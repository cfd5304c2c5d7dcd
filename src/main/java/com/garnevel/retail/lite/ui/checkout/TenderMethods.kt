/*
 * Turns the merchant's configured payment types into checkout tender methods, classifying each by
 * channel, normalized name or code, and static-QR setup. If none survive filtering, the built-in
 * Cash, Card and QR list is used instead. paidInApp takes a list produced by compose and reuses
 * its first linked QR method, or builds a default delivery-app tender.
 */
package com.garnevel.retail.lite.ui.checkout

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.model.PaymentType

/** Maps configured [PaymentType]s to [TenderMethod]s, with a built-in fallback so the
 *  counter always has the three core methods even if nothing has been configured yet. */
object TenderMethods {

    /** Hardcoded fallback when no methods are configured. */
    private val BuiltIn: List<TenderMethod> = listOf(
        TenderMethod("Cash", TenderMethod.Kind.Cash, PaymentChannel.Cash, code = "CASH"),
        TenderMethod("Card", TenderMethod.Kind.Card, PaymentChannel.Card, code = "CARD"),
        TenderMethod("QR Pay", TenderMethod.Kind.Qr, PaymentChannel.QR, code = "QR"),
    )

    /**
     * Types with a blank name are dropped, and for a repeated paymentTypeId only the first type is
     * kept.
     */
    fun compose(configured: List<PaymentType>): List<TenderMethod> {
        val methods = configured.filter { it.name.isNotBlank() }
            .distinctBy { it.paymentTypeId }
            .map { type ->
                val candidates = setOf(normalize(type.name), normalize(type.code))
                val hasImageQr = type.gatewayConfig.hasStaticQr || type.gatewayConfig.staticQrImageStoreId.isNotBlank()
                // For example, a name of "DuitNow QR" normalizes to "DUITNOWQR" and marks a QR
                // rail even without a static QR image.
                val isQrRail = hasImageQr || candidates.any { it in setOf("PROMPTPAY", "DUITNOW", "DUITNOWQR") }
                TenderMethod(
                    label = type.name,
                    kind = when {
                        // Branch order decides the kind: a Cash channel or cash alias wins over
                        // any QR config, and QR wins over card aliases, so "Credit Card" with a
                        // static QR image becomes Qr.
                        type.paymentChannel == PaymentChannel.Cash -> TenderMethod.Kind.Cash
                        candidates.any { it in CashAliases } -> TenderMethod.Kind.Cash
                        hasImageQr || isQrRail -> TenderMethod.Kind.Qr
                        candidates.any { it in CardAliases } -> TenderMethod.Kind.Card
                        else -> TenderMethod.Kind.External
                    },
                    channel = type.paymentChannel,
                    paymentTypeId = type.paymentTypeId,
                    code = type.code.ifBlank { normalize(type.name) },
                    qrPayload = if (hasImageQr) type.gatewayConfig.staticQrText else "",
                    qrImageStoreId = type.gatewayConfig.staticQrImageStoreId,
                )
            }
        // An empty input, or one where every name is blank, yields BuiltIn.
        return methods.ifEmpty { BuiltIn }
    }

    const val PAID_IN_APP_CODE: String = "KHAIDAPP"

    fun paidInApp(configured: List<TenderMethod> = emptyList()): TenderMethod {
        // Built-in methods carry EMPTY_UUID, so only configured QR-channel types can be picked
        // here.
        val eligibleQr = configured.firstOrNull { method ->
            method.channel == PaymentChannel.QR &&
                method.paymentTypeId != EMPTY_UUID &&
                method.kind != TenderMethod.Kind.Cash
        }
        // The reused method keeps its label, id and code but loses its static QR payload.
        return eligibleQr?.copy(kind = TenderMethod.Kind.PaidInApp, qrPayload = "")
            ?: TenderMethod("KhaiDelivery app (QR)", TenderMethod.Kind.PaidInApp, PaymentChannel.QR, code = PAID_IN_APP_CODE)
    }

    private val CashAliases: Set<String> = setOf("CASH")
    private val CardAliases: Set<String> = setOf("CARD", "EDCCARD", "CREDITCARD", "DEBITCARD")

    /**
     * For example, "Debit-Card" becomes "DEBITCARD".
     */
    private fun normalize(name: String): String =
        name.uppercase().filter { it.isLetterOrDigit() }
}
