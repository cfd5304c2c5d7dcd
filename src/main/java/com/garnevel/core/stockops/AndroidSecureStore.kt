/*
 * Implements SecureStore as a string key-value store on SharedPreferences, encrypted with a
 * Keystore master key when possible. The init block picks the backing file once. If building the
 * key or the encrypted preferences throws anything, it switches to a plain private file and sets
 * isEncrypted to false, so callers can check which backing they got. Writes use commit, which
 * blocks until the change is stored.
 */
package com.garnevel.core.stockops

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.garnevel.core.provisioning.SecureStore

/**
 * Android Keystore-backed encrypted store. Falls back to plain private preferences
 * if the encrypted preferences cannot be created.
 */
class AndroidSecureStore(context: Context) : SecureStore {
    private val prefs: SharedPreferences
    /**
     * Starts true, and only the init fallback lowers it.
     */
    override var isEncrypted: Boolean = true
        private set

    init {
        prefs = try {
            val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                context, "garnevel-stockops-secure", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (_: Throwable) {
            isEncrypted = false
            context.getSharedPreferences("garnevel-stockops-secure-fallback", Context.MODE_PRIVATE)
        }
    }

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(key: String, value: String?) {
        val editor = prefs.edit()
        // A null value removes the key, so get then returns null.
        if (value == null) editor.remove(key) else editor.putString(key, value)
        editor.commit()
    }

    override fun clear() {
        prefs.edit().clear().commit()
    }
}
