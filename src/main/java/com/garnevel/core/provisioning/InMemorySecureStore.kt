/*
 * Holds secure-store strings in a copy of the initial map, where putting null deletes the key.
 */
package com.garnevel.core.provisioning

class InMemorySecureStore(initial: Map<String, String> = emptyMap()) : SecureStore {
    private val map = LinkedHashMap(initial)
    override fun get(key: String): String? = map[key]
    override fun put(key: String, value: String?) = if (value == null) map.remove(key).let {} else map.set(key, value)
    override fun clear() = map.clear()
}
