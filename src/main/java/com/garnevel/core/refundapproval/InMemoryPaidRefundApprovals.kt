/*
 * Records paid refund request ids and each request's reserved payment reference in process memory,
 * guarding both collections with one lock on the id set.
 */
package com.garnevel.core.refundapproval

import java.util.HashMap
import java.util.HashSet
import java.util.UUID

/** In-memory default: nothing survives the process. */
internal class InMemoryPaidRefundApprovals : PaidRefundApprovals {
    private val ids = HashSet<UUID>()
    /**
     * Reserving again for the same request replaces its reference; release removes it.
     */
    private val reserved = HashMap<UUID, UUID>()
    override fun contains(id: UUID): Boolean = synchronized(ids) { id in ids }
    override fun add(id: UUID) { synchronized(ids) { ids.add(id) } }
    override fun reservedFor(id: UUID): UUID? = synchronized(ids) { reserved[id] }
    override fun reserve(id: UUID, refundId: UUID) { synchronized(ids) { reserved[id] = refundId } }
    override fun release(id: UUID) { synchronized(ids) { reserved.remove(id) } }
}
