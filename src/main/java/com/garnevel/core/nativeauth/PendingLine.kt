/*
 * Runs a LINE sign-in across two calls that share one preferences store. start makes a random
 * verifier, gets an authorization URL for its challenge, saves the verifier with the callback,
 * server, device and time, and then opens the URL in a Custom Tab. consume checks an incoming URI
 * against that saved state, clears the state, and returns the code and verifier as a JSON body.
 * start must run before consume.
 */
package com.garnevel.core.nativeauth

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

internal class PendingLine(private val context: Context, private val client: NativeAuthClient) {
    // Rider keeps its pending LINE sign-in in encrypted storage and drops the old plain file.
    private val prefs: SharedPreferences = if (client.app == "rider") {
        // For rider this runs on every construction, so any state left in the plain file is
        // discarded.
        context.deleteSharedPreferences("native-line-rider")
        EncryptedSharedPreferences.create(
            context,
            "native-line-rider-secure",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } else context.getSharedPreferences("native-line-${client.app}", Context.MODE_PRIVATE)

    suspend fun start(country: String, callback: String) {
        // Both the server and the callback must use https, or this throws before anything is
        // stored.
        require(URI(client.server).scheme == "https" && URI(callback).scheme == "https")
        // 32 random bytes encode to 43 URL-safe characters, since padding is dropped.
        val verifier = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(verifier)

        // Rider asks the server for the LINE authorization URL; other apps build it locally.
        val url = if (client.app == "rider") {
            val body = JSONObject().put("Challenge", NativeAuthRules.challenge(encoded)).put("Country", country)
            val response = client.request("line/challenge", body)
            // The returned URL must be https on access.line.me; otherwise require throws and
            // nothing is saved.
            Uri.parse(response.authText("Url")).also {
                require(it.scheme == "https" && it.host == "access.line.me")
            }
        } else client.challengeUrl(NativeAuthRules.challenge(encoded), country)

        // Saving happens after the URL is obtained, so a failed request leaves the earlier state
        // alone. A failed commit throws here, so the tab never opens without saved state.
        check(prefs.edit()
            .putString("verifier", encoded)
            .putString("callback", callback)
            .putString("server", client.server)
            .putString("device", client.device)
            .putLong("at", System.currentTimeMillis())
            .commit())
        CustomTabsIntent.Builder().build().launchUrl(context, url)
    }

    @Throws(NativeAuthFailure::class, JSONException::class)
    fun consume(uri: Uri): JSONObject? {
        // Unrelated or non-matching URIs return null without touching the stored state.
        val callback = prefs.getString("callback", null) ?: return null
        if (!NativeAuthRules.matchesCallback(uri.toString(), callback)) return null
        val verifier = prefs.getString("verifier", null)
        // The pending sign-in is only honoured for the same server and device within ten minutes.
        val valid = prefs.getString("server", null) == client.server
            && prefs.getString("device", null) == client.device
            && System.currentTimeMillis() - prefs.getLong("at", 0L) in 0..600_000
        // The state is cleared before any outcome, so each pending sign-in is used at most once.
        check(prefs.edit().clear().commit())
        if (!valid || verifier == null) throw NativeAuthFailure("SignInExpired")
        // A returned error ends the sign-in quietly, because the state is already cleared.
        if (uri.getQueryParameter("error") != null) return null
        // A missing, empty or longer-than-16384-character code counts as expired.
        val code = uri.getQueryParameter("code")?.takeIf { it.length in 1..16384 }
            ?: throw NativeAuthFailure("SignInExpired")
        return JSONObject()
            .put("Code", code)
            .put("Verifier", verifier)
            .put("Platform", "android")
            .put("Device", client.device)
    }
}
