package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.ServiceMirrorQueries

/**
 * Persists opaque JSON payloads of held service work, keyed by the
 * parked-ticket id.
 */
class HeldServiceContextStore(private val db: GarneVelDatabase) {

    private val q: ServiceMirrorQueries = db.serviceMirrorQueries

    fun save(parkedTicketId: String, payload: String) {
        q.upsertHeldServiceContext(parkedTicketId, payload)
    }

    /**
     * Null when no payload is stored under this id. Query errors reach the caller.
     */
    fun load(parkedTicketId: String): String? =
        q.selectHeldServiceContext(parkedTicketId).executeAsOneOrNull()

    fun delete(parkedTicketId: String) {
        q.deleteHeldServiceContext(parkedTicketId)
    }
}
