/*
 * Saves a stall day for a later push. It forces the sync fields to PendingPush and None, writes
 * the day to the local mirror, then queues an outbox entry whose id is the operation string.
 */
package com.garnevel.core.data

import com.fasterxml.jackson.core.JsonProcessingException
import com.garnevel.core.model.StallDay
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import java.time.OffsetDateTime

/**
 * Persists a stall day locally as pending push and enqueues a matching
 * outbox entry for the drainer.
 */
class StallDayWriter(
    private val stallDays: StallDayStore,
    private val outbox: MessageOutbox
) {
    @Throws(JsonProcessingException::class)
    fun save(day: StallDay, now: OffsetDateTime, operation: String): StallDay {
        val staged = day.copy(
            syncStatus = SyncStatus.PendingPush,
            lastSyncDirection = SyncDirection.None
        )
        // If encoding throws here, no outbox entry is queued for the day.
        stallDays.upsert(staged)
        outbox.enqueueForDrain(
            entity = "StallDay",
            entityId = staged.stallDayId.toString(),
            routingKey = "StallDay",
            at = now,
            id = operation
        )
        return staged
    }
}
