/*
 * Runs Google sign-in through Credential Manager: it builds an ID-token request from the config's
 * client id, waits for the user's account choice, pulls out the ID token and passes it to submit
 * with the shared UI states. busy stays raised for the whole attempt and is always cleared in
 * finally. failed is reset at the start and set only on unexpected errors, not when the user
 * dismisses the picker or the coroutine is cancelled.
 */
package com.garnevel.core.nativeauth

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** Kicks off Google sign-in via Credential Manager, then submits the ID token. */
internal suspend fun startGoogleSignIn(
    context: Context,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    config: MutableState<JSONObject>,
    onSignedIn: suspend (JSONObject) -> Unit,
    client: NativeAuthClient,
    pending: MutableState<Pair<String, JSONObject>?>,
    needsBusiness: MutableState<Boolean>,
) {
    busy.value = true
    // Clears any earlier failure so a retry starts clean.
    failed.value = false
    try {
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(config.value.authText("GoogleWebClientId"))
            .setFilterByAuthorizedAccounts(false) // show the full account picker
            .setAutoSelectEnabled(false)
            .build()
        val cm = CredentialManager.create(context)
        val response = cm.getCredential(context, GetCredentialRequest.Builder().addCredentialOption(option).build())
        val credential = response.credential
        // A credential of another type makes check throw IllegalStateException, which the generic
        // catch turns into failed.
        check(credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
        val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
        submit(
            onSignedIn, client, busy, failed, pending, needsBusiness,
            "google",
            JSONObject().put("IdToken", idToken).put("Platform", "android"),
        )
    } catch (_: GetCredentialCancellationException) {
        // user dismissed the picker — not an error
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation spreads instead of being reported as a failure;
        // finally still clears busy.
        throw e
    } catch (_: Exception) {
        failed.value = true
    } finally {
        busy.value = false
    }
}
