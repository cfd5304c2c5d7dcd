package com.garnevel.core.provisioning

/**
 * Minimal secure key/value store.
 */
interface SecureStore {
    /**
     * True when the backing store is encrypted. Defaults to true.
     */
    val isEncrypted: Boolean get() = true

    fun get(key: String): String?
    fun put(key: String, value: String?)
    /**
     * Takes no key, so it wipes every stored value at once.
     */
    fun clear()
}
