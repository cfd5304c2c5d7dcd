package com.garnevel.feature.waiter.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.garnevel.core.provisioning.SecureStore

/**
 * Android adapter for the provisioning [SecureStore] port — backed by the
 * Jetpack Security `EncryptedSharedPreferences` (Android Keystore master key),
 * falling back to plain app-private prefs if those cannot be created.
 */
class AndroidSecureStore(context: Context) : SecureStore {
    private val appContext = context.applicationContext

    /**
     * Lazy, so Keystore and file work happen on first get, put or clear; the encrypted-or-fallback
     * choice then holds for this object's lifetime.
     */
    private val prefs: SharedPreferences by lazy {
        try {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                appContext,
                "garnevel-secure",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (t: Throwable) {
            // Keystore failure: fall back to plain prefs in app-private storage.
            appContext.getSharedPreferences("garnevel-secure-fallback", Context.MODE_PRIVATE)
        }
    }

    override fun get(key: String): String? = prefs.getString(key, null)
    override fun put(key: String, value: String?) {
        // A null value removes the key, so a later get returns null; apply() writes
        // asynchronously.
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }
    override fun clear() {
        // Clears only whichever prefs file was chosen.
        prefs.edit().clear().apply()
    }
}
