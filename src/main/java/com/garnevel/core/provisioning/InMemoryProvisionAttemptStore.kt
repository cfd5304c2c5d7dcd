/*
 * Keeps one random UUID per identity in memory; getOrCreate returns the same id until complete
 * removes it, and every call synchronizes on this instance.
 */
package com.garnevel.core.provisioning

import java.util.UUID

class InMemoryProvisionAttemptStore : ProvisionAttemptStore {
    private val values = LinkedHashMap<String, UUID>()
    @Synchronized override fun existing(identity: String): UUID? = values[identity]
    @Synchronized override fun getOrCreate(identity: String): UUID = values.getOrPut(identity) { UUID.randomUUID() }
    @Synchronized override fun complete(identity: String) { values.remove(identity) }
}
