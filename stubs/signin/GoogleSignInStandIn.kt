/*
 * Stands for Google sign-in through Credential Manager (the device's credential service and Google's account
 * picker), which can't run on a JVM host such as Robolectric: a plain stand-in for a device signed in to one
 * Google account, the demo tenant's owner. A request for a Google ID token credential (GetGoogleIdOption) gets one
 * for that account, so the app's own code runs on to its back office; any other request finds no credential. The
 * ID token is built at run time in a JWT's shape but unsigned (header.payload. with no signature, no Google keys,
 * no network): its payload names the account (sub, email, name) and the audience the app asked for, which is what
 * the back-office stand-in reads to know the account. The test side's ShadowCredentialManager hands requests here.
 */
package stubs.signin

import android.credentials.Credential
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64

object GoogleSignInStandIn {
    /** The one Google account on the device: the seed's owner (seed.json's back-office employee). */
    const val EMAIL = "faiz@demo-kopitiam.example"
    const val SUBJECT = "104200000000000000006"
    const val NAME = "Faiz Owner"

    /** The answer to [request]: the account's Google ID token credential, or null (no credential) for another kind. */
    fun answer(request: GetCredentialRequest): GetCredentialResponse? {
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
            ?: return null
        val audience = option.credentialRetrievalData.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_SERVER_CLIENT_ID").orEmpty()
        val credential = GoogleIdTokenCredential.Builder().setId(EMAIL).setIdToken(idToken(audience)).setDisplayName(NAME).build()
        return GetCredentialResponse(Credential(credential.type, credential.data))
    }

    /** An unsigned ID token of the account for [audience] (the app's web client id), valid for an hour. */
    fun idToken(audience: String): String {
        val now = System.currentTimeMillis() / 1000
        val mapper = ObjectMapper()
        val header = mapper.createObjectNode().put("alg", "none").put("typ", "JWT")
        val payload = mapper.createObjectNode().put("iss", "https://accounts.google.com").put("aud", audience)
            .put("sub", SUBJECT).put("email", EMAIL).put("email_verified", true).put("name", NAME)
            .put("iat", now).put("exp", now + 3600)
        val encode = { node: Any -> Base64.getUrlEncoder().withoutPadding().encodeToString(mapper.writeValueAsBytes(node)) }
        return encode(header) + "." + encode(payload) + "."
    }
}
