package com.garnevel.core.litesignup

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Native Google sign-in via Android Credential Manager: pick the account, hand back the **id_token**.
 */
object GoogleSignIn {

    /**
     * Web OAuth Client ID to request the id_token for.  Blank means Google sign-in is not configured.
     */
    val webClientId: String
        get() = ""

    /**
     * Run the account picker and resolve to a [GoogleResult].  Credential Manager errors are returned
     * as values rather than thrown.
     *
     * @param webClientId the Web OAuth Client ID (see [webClientId]); blank short-circuits to
     *   [GoogleResult.Failed].
     */
    suspend fun request(context: Context, webClientId: String = this.webClientId): GoogleResult {
        // A blank ID returns before any Credential Manager call, so an unconfigured build never
        // opens the picker.
        if (webClientId.isBlank()) return GoogleResult.Failed(message = null)
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(webClientId)
            .setFilterByAuthorizedAccounts(false)   // offer every account on the device, not only previously authorised ones
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        return try {
            val result = CredentialManager.create(context).getCredential(context, request)
            val credential = result.credential
            // Only a Google ID-token credential yields a token. Any other credential type counts
            // as no usable account, not as an error.
            if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                val google = GoogleIdTokenCredential.createFrom(credential.data)
                GoogleResult.Token(google.idToken)
            } else {
                GoogleResult.NoAccount
            }
        } catch (e: GetCredentialCancellationException) {
            GoogleResult.Cancelled
        } catch (e: NoCredentialException) {
            GoogleResult.NoAccount
        } catch (e: GetCredentialException) {
            GoogleResult.Failed(e.message)
        }
    }
}

internal suspend fun googleSignIn(context: android.content.Context, vm: SignUpViewModel) {
    // NoAccount and Failed share one path; Cancelled leaves the view model untouched.
    when (val r = GoogleSignIn.request(context)) {
        is GoogleResult.Token -> vm.signInWithGoogle(r.idToken)
        GoogleResult.NoAccount, is GoogleResult.Failed -> vm.onGoogleNoAccount()
        GoogleResult.Cancelled -> Unit
    }
}
