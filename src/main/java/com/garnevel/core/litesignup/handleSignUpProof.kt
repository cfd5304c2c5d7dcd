/*
 * Routes a parsed proof JSON object. If it lists any existing shops, the whole object goes into
 * recoveryProof for the caller to act on. Otherwise it becomes an OtpProof that is handed to the
 * view model.
 */
package com.garnevel.core.litesignup

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** OTP-todisteen käsittely: joko olemassaoleva myymälä
 *  (-> valinta) tai uusi tunnistus -> SignUp-formi (kantaa OTP-todisteen). */
internal suspend fun handleSignUpProof(
    vm: SignUpViewModel,
    recoveryProof: MutableState<JSONObject?>,
    proofJson: JSONObject,
) {
    // optJSONArray returns null when the key is absent, so both a missing key and an empty array
    // take the else branch.
    val existing = proofJson.optJSONArray("ExistingShops")
    if (existing != null && existing.length() > 0) {
        recoveryProof.value = proofJson
    } else {
        // getString throws JSONException if SignUpProof is missing. optString yields "" for a
        // missing Phone or Email, and ifBlank turns that into null. Here existing is null or
        // empty, so the range is 0 until 0 and existingShops is always an empty list.
        vm.acceptProviderProof(
            OtpProof(
                signUpProof = proofJson.getString("SignUpProof"),
                phone = proofJson.optString("Phone").ifBlank { null },
                email = proofJson.optString("Email").ifBlank { null },
                existingShops = (0 until (existing?.length() ?: 0)).map {
                    val o = existing!!.getJSONObject(it)
                    ExistingShop(o.getString("AccountNo"), o.getString("Name"))
                },
            ),
        )
    }
}
