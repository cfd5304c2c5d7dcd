package com.garnevel.core.refundapproval

import java.util.UUID

/**
 * Which approved refund requests this device has PAID already.
 *
 * Persistence is the host's choice. The default is in-process memory (never written to disk);
 * override this to keep the set across app launches, or to back it with your own store.
 */
interface PaidRefundApprovals {
    /** Record that this device has PAID the refund request, so it is never paid twice. */
    fun add(id: UUID)

    /** Whether this device has already PAID the refund request. */
    fun contains(id: UUID): Boolean

    /** Forget a request's reference once its payment is settled. */
    fun release(id: UUID) {}

    /** Put the reference for a request's next payment attempt on record. */
    fun reserve(id: UUID, refundId: UUID) {}

    /**
     * The reference reserved for a request's payment attempt, or null when nothing is held.
     */
    fun reservedFor(id: UUID): UUID? = null
}
