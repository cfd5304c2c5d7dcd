package com.garnevel.core.liteonline.payments

import com.garnevel.core.liteonline.OnlineShopHttpException
import java.io.IOException

/**
 * The Payments screen's decisions, with no Android and no HTTP in them.
 */
object PaymentsRules {
    /**
     * The result of scheme() is compared to this exactly, so case must match.
     */
    const val PROMPTPAY = "PromptPay"
    const val DUITNOW = "DuitNow"

    /** Digits only, spaces and dashes removed; null unless 6 to 20 digits remain. */
    fun normalizeBankAccount(value: String?): String? =
        value
            ?.replace(" ", "")
            ?.replace("-", "")
            ?.takeIf { it.length in 6..20 && it.all { c -> c in '0'..'9' } }

    /** Null for a blank value; otherwise the last four digits behind a mask, or just the mask. */
    fun maskBankAccount(value: String?): String? {
        if (value.isNullOrBlank()) return null
        // "1234-5678-90" gives "****7890". An input that fails normalisation, such as "abc", shows
        // only "****" and no digits.
        return normalizeBankAccount(value)?.let { "****" + it.takeLast(4) } ?: "****"
    }

    /**
     * The scheme to show: the reported one, else the expected one, else the country's default.
     */
    fun scheme(
        qr: QrSummary,
        country: String?,
    ): String = qr.scheme ?: qr.expectedScheme ?: expectedScheme(country)

    /**
     * The match ignores case, so "th" counts. Any other country, including null, gets DuitNow.
     */
    fun expectedScheme(country: String?): String = if (country.equals("TH", true)) PROMPTPAY else DUITNOW

    /**
     * The payment summary: the QR state first, then each enabled payment method.
     */
    fun summaryParts(view: PaymentsView): List<PaySummaryPart> =
        buildList {
            // Exactly one QR part, always first. The payment methods follow in a fixed order.
            add(
                when {
                    !view.qr.hasQr -> PaySummaryPart.QrMissing
                    // Any scheme other than PromptPay, including an unknown one, is shown as
                    // DuitNow.
                    scheme(view.qr, view.country) == PROMPTPAY -> PaySummaryPart.PromptPayQr
                    else -> PaySummaryPart.DuitNowQr
                },
            )
            if (view.cashAtPickup) add(PaySummaryPart.CashAtPickup)
            if (view.cashOnDelivery) add(PaySummaryPart.CashOnDelivery)
            if (view.bankTransfer) add(PaySummaryPart.BankTransfer)
        }

    /**
     * Counts trusted riders only; self delivery is reported separately.
     */
    fun ridersSummary(view: PaymentsView): RidersSummary =
        RidersSummary(view.trustedRiders.size, view.selfDelivery)

    data class RidersSummary(
        val trusted: Int,
        val selfDelivery: Boolean,
    )

    /**
     * A string that starts with the TLV payload format indicator.
     */
    private val PAYLOAD_FORMAT = Regex("^0002[0-9]{2}")

    /**
     * Leading whitespace is ignored and only the prefix is checked, so "000201" followed by
     * anything passes.
     */
    fun looksLikePaymentQr(text: String?): Boolean = text != null && PAYLOAD_FORMAT.containsMatchIn(text.trim())

    fun isQrRequired(reason: String?): Boolean = reason.equals("QrRequired", true)

    /**
     * Turn a server refusal into a symbol, keyed by the reason the server gave.
     */
    fun problemOf(status: Int, reason: String?, problem: String? = null): PaymentsProblem = when {
        // Checked before the reason.
        status == 403 -> PaymentsProblem.NotDevice
        // Reasons match ignoring case. The first matching branch wins.
        reason.equals("QrRequired", true) -> PaymentsProblem.QrRequired
        reason.equals("NeedsRiders", true) -> PaymentsProblem.NeedsRiders
        reason.equals("BankAccountNumber", true) -> PaymentsProblem.BankAccountNumber
        // Two different server reasons map to the same problem.
        reason.equals("PaymentQrText", true) || reason.equals("NotPaymentQr", true) -> PaymentsProblem.NotPaymentQr
        reason.equals("QrNotFound", true) -> PaymentsProblem.QrNotFound
        reason.equals("NotAnImage", true) -> PaymentsProblem.NotAnImage
        reason.equals("Phone", true) -> PaymentsProblem.Phone
        reason.equals("RiderNotFound", true) -> PaymentsProblem.RiderNotFound
        reason.equals("TooManyRiders", true) -> PaymentsProblem.TooManyRiders
        else -> PaymentsProblem.Server
    }

    /** I/O failures are network problems; server refusals are mapped by status and reason. */
    fun problemOf(e: Throwable): PaymentsProblem = when (e) {
        is IOException -> PaymentsProblem.Network
        is OnlineShopHttpException -> problemOf(e.status, e.reason, e.serverMessage)
        else -> PaymentsProblem.Server
    }
}
