package com.garnevel.core.data

import com.garnevel.core.data.db.LoyaltyProgramPointMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.LoyaltyProgramPoint
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * The mirror of loyalty program points, stored as JSON payloads keyed by point id and ticket id. Failures are
 * swallowed and reported as false, null, an empty list or zero.
 */
class LoyaltyProgramPointStore(db: GarneVelDatabase) {

    private val q = db.loyaltyProgramPointMirrorQueries

    /**
     * A point without a ticket is stored under EMPTY_UUID, so the ticket_id column always gets a
     * value.
     */
    fun upsert(p: LoyaltyProgramPoint): Boolean = runCatching {
        q.upsertLoyaltyProgramPoint(
            id = p.loyaltyProgramPointId.toString(),
            json = JsonCodec.encodeLoyaltyProgramPoint(p),
            ticketId = (p.ticketId ?: EMPTY_UUID).toString(),
        )
        true
    }.getOrDefault(false)

    /** The point row with this [id], or null. */
    fun getById(id: UUID): LoyaltyProgramPoint? = runCatching {
        // A payload that fails to decode gives null, the same as a missing row.
        q.selectLoyaltyProgramPointById(id.toString()).executeAsOneOrNull()?.let(JsonCodec::decodeLoyaltyProgramPoint)
    }.getOrNull()

    /** The point rows stored for one ticket. */
    fun byTicket(ticketId: UUID): List<LoyaltyProgramPoint> = runCatching {
        // One undecodable payload fails the whole call, which then returns an empty list rather
        // than the rows that did decode.
        q.selectLoyaltyProgramPointsByTicket(ticketId.toString()).executeAsList().map(JsonCodec::decodeLoyaltyProgramPoint)
    }.getOrDefault(emptyList())

    /**
     * Zero on failure cannot be told apart from an empty mirror.
     */
    fun count(): Long = runCatching { q.countAll().executeAsOne() }.getOrDefault(0L)
}
