package com.garnevel.core.litesignup

import com.garnevel.core.liteonline.payments.PaymentsJson
import com.garnevel.core.liteonline.payments.QrCheck
import org.json.JSONException
import org.json.JSONObject

/**
 * The payment draft's persisted half: the QR check and the payout channels travel as one optional JSON string.
 */
internal object SignUpPayments {

    /** Encode the draft for the snapshot, or null when there is nothing to persist. */
    @Throws(JSONException::class)
    fun toJson(s: SignUpUiState): String? {
        // When every field is at its default, nothing is written. A later apply(null) then leaves
        // the state as it is.
        if (s.qrCheck == null && !s.cashOnDelivery && !s.bankTransfer && s.bankName.isBlank()
            && s.bankAccountName.isBlank() && s.bankAccountNumber.isBlank()
        ) return null
        return JSONObject().putOpt("check", s.qrCheck?.let { PaymentsJson.checkJson(it) })
            .put("cod", s.cashOnDelivery).put("bank", s.bankTransfer)
            .put("bankName", s.bankName).put("accountName", s.bankAccountName)
            .put("accountNumber", s.bankAccountNumber).toString()
    }

    /** Merge a persisted draft onto the state, keeping the check only while its QR text matches the state's. */
    fun apply(state: SignUpUiState, json: String?): SignUpUiState {
        // A null or malformed string returns the state unchanged rather than failing.
        val saved = json?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return state
        // A check is kept only if its QR text is non-blank and equals the state's current QR text.
        val check = saved.optJSONObject("check")?.let { PaymentsJson.parseCheck(it) }
            ?.takeIf { it.paymentQrText.isNotBlank() }
            ?.takeIf { state.paymentQrText == it.paymentQrText }
        // Missing keys fall back to false or "", overwriting whatever the state held.
        return state.copy(
            qrCheck = check,
            cashOnDelivery = saved.optBoolean("cod", false),
            bankTransfer = saved.optBoolean("bank", false),
            bankName = saved.optString("bankName", ""),
            bankAccountName = saved.optString("accountName", ""),
            bankAccountNumber = saved.optString("accountNumber", ""),
        )
    }
}
