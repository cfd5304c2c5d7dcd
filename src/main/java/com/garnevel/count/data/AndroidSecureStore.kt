/*
 * Stores string key/value pairs for the SecureStore contract in encrypted preferences, or in a
 * separate plain private preferences file if creating the encrypted store throws. Writes use
 * commit, so put and clear block until written.
 */
package com.garnevel.count.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.garnevel.core.provisioning.SecureStore

/** Secure store backed by encrypted shared preferences, with a plain-prefs fallback. */
class AndroidSecureStore(context: Context) : SecureStore {

    // If the encrypted store can't be created, fall back to plain prefs.
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Keys use deterministic SIV encryption so lookups by name still match.
        EncryptedSharedPreferences.create(
            context,
            "garnevel-secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (t: Throwable) {
        // The fallback file has a different name, so values in the encrypted file are not read
        // from here.
        context.getSharedPreferences("garnevel-secure-fallback", Context.MODE_PRIVATE)
    }

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(key: String, value: String?) {
        prefs.edit().run {
            // A null value removes the key, so get returns null as for a key never set.
            if (value == null) remove(key) else putString(key, value)
        }.commit()
    }

    override fun clear() {
        prefs.edit().clear().commit()
    }
}
