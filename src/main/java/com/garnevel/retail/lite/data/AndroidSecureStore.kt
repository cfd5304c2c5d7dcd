/*
 * Keeps the retail mode's string secrets in one SharedPreferences chosen once at construction: an
 * encrypted file when the master key and store can be built, otherwise a plain private file under
 * a different scoped name.
 */
package com.garnevel.retail.lite.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.provisioning.SecureStore

/**
 * The Android implementation of [SecureStore] — AES256-backed EncryptedSharedPreferences,
 * falling back to plain private SharedPreferences if the encrypted store cannot be created.
 */
class AndroidSecureStore(context: Context) : SecureStore {

    /**
     * runCatching swallows any failure in building the key or the encrypted store, so callers get
     * the unencrypted fallback with no signal that it was used.
     */
    private val prefs: SharedPreferences = runCatching {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            LiteHost.scoped("retail", "garnevel-secure"),
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrNull() ?: context.getSharedPreferences(
        LiteHost.scoped("retail", "garnevel-secure-fallback"),
        Context.MODE_PRIVATE,
    )

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(key: String, value: String?) {
        val editor = prefs.edit()
        // A null value removes the key, so get then returns null just as for a key that was never
        // written.
        if (value == null) editor.remove(key) else editor.putString(key, value)
        editor.apply()
    }

    override fun clear() = prefs.edit().clear().apply()
}
