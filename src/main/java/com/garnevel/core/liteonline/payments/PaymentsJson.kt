/*
 * Maps server JSON into QrSummary, QrCheck and PaymentsView, and builds request bodies from
 * PaymentsChange and QrCheck. Every string field is read through the private text helper, so a
 * missing key, a JSON null and a blank string all arrive as Kotlin null. String arrays are
 * filtered the same way by strings. parseView hands the nested QR object to parseQr and accepts it
 * under either "Qr" or "PaymentQr". No state is kept between calls.
 */
package com.garnevel.core.liteonline.payments

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON ↔ model mapping for Payments, kept as pure functions.
 */
internal object PaymentsJson {

    /**
     * A null object yields QrSummary(false), and the remaining fields take the constructor's
     * defaults.
     */
    fun parseQr(o: JSONObject?): QrSummary =
        if (o == null) QrSummary(false)
        else
            QrSummary(
                o.optBoolean("HasQr", false),
                o.optBoolean("Read", false),
                o.text("Scheme"),
                o.text("ExpectedScheme"),
                o.text("MerchantName"),
                o.text("MaskedAccountId"),
                o.optBoolean("NameDiffers", false),
            )

    /**
     * An absent SchemeMatches counts as a match (true), while an absent NameDiffers counts as
     * false. A missing PaymentQrText becomes an empty string, never null.
     */
    fun parseCheck(o: JSONObject): QrCheck =
        QrCheck(
            paymentQrText = o.text("PaymentQrText").orEmpty(),
            scheme = o.text("Scheme"),
            expectedScheme = o.text("ExpectedScheme"),
            schemeMatches = o.optBoolean("SchemeMatches", true),
            merchantName = o.text("MerchantName"),
            maskedAccountId = o.text("MaskedAccountId"),
            countryCode = o.text("CountryCode"),
            nameDiffers = o.optBoolean("NameDiffers", false),
        )

    /**
     * Absent keys fall back to fixed defaults: Country "MY", CashAtPickup true and
     * MaxTrustedRiders 20. For example, {"CashOnDelivery": true} with no CashOnDeliveryWanted
     * gives wanted = true.
     */
    fun parseView(o: JSONObject): PaymentsView =
        PaymentsView(
            storeId = o.text("StoreId"),
            country = o.text("Country") ?: "MY",
            live = o.optBoolean("Live", false),
            qr = parseQr(o.optJSONObject("Qr") ?: o.optJSONObject("PaymentQr")),
            cashAtPickup = o.optBoolean("CashAtPickup", true),
            cashOnDelivery = o.optBoolean("CashOnDelivery", false),
            // Without CashOnDeliveryWanted, wanted follows CashOnDelivery.
            cashOnDeliveryWanted = o.optBoolean("CashOnDeliveryWanted", o.optBoolean("CashOnDelivery", false)),
            cashOnDeliveryAllowed = o.optBoolean("CashOnDeliveryAllowed", false),
            selfDelivery = o.optBoolean("SelfDelivery", false),
            bankTransfer = o.optBoolean("BankTransfer", false),
            bankName = o.text("BankName"),
            bankAccountName = o.text("BankAccountName"),
            bankAccountNumber = o.text("BankAccountNumber"),
            bankAccountMasked = o.text("BankAccountMasked"),
            trustedRiders =
                o.optJSONArray("TrustedRiders")?.let { array ->
                    (0 until array.length())
                        .mapNotNull { array.optJSONObject(it) }
                        .mapNotNull { rider ->
                            // Rows without a RiderId are dropped.
                            val id = rider.text("RiderId") ?: return@mapNotNull null
                            // A missing Name or Phone becomes an empty string, so a rider with an
                            // id is always kept.
                            TrustedRider(id, rider.text("Name").orEmpty(), rider.text("Phone").orEmpty())
                        }
                }.orEmpty(),
            maxTrustedRiders = o.optInt("MaxTrustedRiders", 20),
            payments = strings(o.optJSONArray("Payments")),
            deliveryPayments = strings(o.optJSONArray("DeliveryPayments")),
        )

    /**
     * Only the fields that were touched become part of the body.
     */
    fun changeJson(c: PaymentsChange): JSONObject =
        JSONObject().apply {
            // Null fields are skipped, so a change with every field null produces {}.
            c.cashAtPickup?.let { put("CashAtPickup", it) }
            c.cashOnDelivery?.let { put("CashOnDelivery", it) }
            c.selfDelivery?.let { put("SelfDelivery", it) }
            c.bankTransfer?.let { put("BankTransfer", it) }
            c.bankName?.let { put("BankName", it) }
            c.bankAccountName?.let { put("BankAccountName", it) }
            c.bankAccountNumber?.let { put("BankAccountNumber", it) }
        }

    /**
     * putOpt leaves out keys whose value is null, while PaymentQrText, SchemeMatches and
     * NameDiffers are always written. This mirrors the keys that parseCheck reads.
     */
    @Throws(JSONException::class)
    fun checkJson(c: QrCheck): JSONObject =
        JSONObject()
            .put("PaymentQrText", c.paymentQrText)
            .putOpt("Scheme", c.scheme)
            .putOpt("ExpectedScheme", c.expectedScheme)
            .put("SchemeMatches", c.schemeMatches)
            .putOpt("MerchantName", c.merchantName)
            .putOpt("MaskedAccountId", c.maskedAccountId)
            .putOpt("CountryCode", c.countryCode)
            .put("NameDiffers", c.nameDiffers)

    /**
     * For example, {"Scheme": "  "} and {"Scheme": null} both give null.
     */
    private fun JSONObject.text(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

    private fun strings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        // Blank entries are dropped, so ["a", "", "b"] becomes ["a", "b"].
        return (0 until array.length()).mapNotNull { array.optString(it).takeIf { s -> s.isNotBlank() } }
    }
}
