package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.UpsellMirrorQueries
import com.garnevel.core.model.UpsellEvent
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Local mirror of upsell events, stored as JSON.
 *
 * Failures are swallowed: [record] reports false, [byId] null and [count] zero.
 */
class UpsellEventStore(db: GarneVelDatabase) {

    private val q: UpsellMirrorQueries = db.upsellMirrorQueries

    /**
     * True only when the upsert ran without throwing; the event is keyed by its own id.
     */
    fun record(e: UpsellEvent): Boolean = runCatching {
        q.upsertUpsellEvent(e.upsellEventId.toString(), JsonCodec.encodeUpsellEvent(e))
    }.isSuccess

    fun byId(id: UUID): UpsellEvent? = runCatching {
        q.selectUpsellEventById(id.toString()).executeAsOneOrNull()?.let(JsonCodec::decodeUpsellEvent)
    }.getOrNull()

    /**
     * Zero also when the count fails, so an empty mirror and an unreadable one look alike.
     */
    fun count(): Long = runCatching { q.countUpsellEvents().executeAsOne() }.getOrDefault(0L)
}
