package com.garnevel.core.provisioning

import java.util.UUID

/**
 * Keeps one attempt id per provision-attempt identity (see [ProvisionAttemptIdentity]), so a
 * redeem retried after an unknown outcome sends the same id.
 */
interface ProvisionAttemptStore {
    /** The stored attempt id, or null when none is pending. */
    fun existing(identity: String): UUID?

    /** The stored attempt id, created and stored on first use. */
    fun getOrCreate(identity: String): UUID

    /** Forgets the attempt once its grant has been used. */
    fun complete(identity: String)
}
