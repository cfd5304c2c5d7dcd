/*
 * Keeps secure-store values only in a concurrent in-memory map, so they are lost when the process
 * ends.
 */
package com.garnevel.retail.lite.host

import com.garnevel.core.provisioning.SecureStore
import java.util.concurrent.ConcurrentHashMap

class InMemorySecureStore : SecureStore {
    private val values = ConcurrentHashMap<String, String>()
    /**
     * Defers to the interface's default for isEncrypted.
     */
    override val isEncrypted: Boolean get() = super.isEncrypted
    override fun get(key: String): String? = values[key]
    override fun put(key: String, value: String?) {
        // A null value removes the key instead of storing null.
        if (value == null) values.remove(key) else values[key] = value
    }
    override fun clear() { values.clear() }
}
