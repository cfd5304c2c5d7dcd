/*
 * Stores string key-value pairs in encrypted SharedPreferences scoped to the fnb mode. If building
 * the key or the store throws, it drops to a plain private file with a different name.
 */
package com.garnevel.fullservice.lite.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.garnevel.core.litehost.LiteHost
import com.garnevel.core.provisioning.SecureStore
import com.garnevel.fullservice.lite.FnbLiteMode

/**
 * Jetpack Security-backed [SecureStore] (Keystore AES-GCM); falls back to
 * plain private SharedPreferences if the encrypted store can't be created.
 */
class AndroidSecureStore(context: Context) : SecureStore {
    /**
     * runCatching catches a failure from either MasterKey or create. Because the fallback uses
     * another file name, values written to one store are not visible from the other.
     */
    private val prefs: SharedPreferences = runCatching {
        val master = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            LiteHost.scoped(FnbLiteMode.ID, "garnevel-secure"),
            master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrNull() ?: context.getSharedPreferences(LiteHost.scoped(FnbLiteMode.ID, "garnevel-secure-fallback"), Context.MODE_PRIVATE)

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(key: String, value: String?) {
        // A null value removes the key, so a later get returns null. apply() writes to disk
        // asynchronously.
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value); apply() }
    }

    override fun clear() { prefs.edit().clear().apply() }
}
