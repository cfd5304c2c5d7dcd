/*
 * Claims one batch of outbox entries for the given entities when constructed, then settles that
 * same fixed batch. Callers load records by UUID through hydrate. They then acknowledge the
 * entries whose entity and id were sent, refuse the batch if any entry was left out, or record a
 * rejection against every claimed entry.
 */
package com.garnevel.core.sync

import com.fasterxml.jackson.core.JsonProcessingException
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.OutboxEntry
import com.garnevel.core.model.ShoppingVoucherDrainRefused
import java.util.Locale
import java.util.UUID

/** Shopping-voucher outbox entries claimed in one batch for a drain. */
class FlaggedDrainClaims(
    private val outbox: MessageOutbox,
    entities: List<String>,
    limit: Long,
) {
    private val entries: List<OutboxEntry> = outbox.takeBatchFor(entities, limit)

    /**
     * Entity ids that do not parse as UUIDs are dropped, and duplicate ids collapse to one in
     * first-seen order.
     */
    private fun idsFor(entity: String): List<UUID> = entries
        .filter { it.entity == entity }
        .mapNotNull { runCatching { UUID.fromString(it.entityId) }.getOrNull() }
        .toSet()
        .toList()

    @Throws(JsonProcessingException::class)
    fun <T : Any> hydrate(entity: String, reader: (UUID) -> T?): List<T> =
        idsFor(entity).mapNotNull { id ->
            try { reader(id) } catch (error: JsonProcessingException) {
                // Ids are compared ignoring case, so an entry stored with an upper-case id is
                // still marked before the error is rethrown.
                val matches = entries.filter {
                    it.entity == entity && it.entityId.equals(id.toString(), true)
                }
                outbox.recordAttempt(
                    matches.map { it.id },
                    "Voucher $entity drain body has malformed JSON; restore the original body and retry synchronization",
                )
                throw error
            }
        }

    fun acknowledgeAccepted(sent: List<Pair<String, String>>) {
        val sentSet = sent.toSet()
        // Stored ids are lower-cased before the lookup, so sent pairs must carry lower-case ids,
        // as UUID.toString() produces.
        val accepted = entries
            .filter { (it.entity to it.entityId.lowercase(Locale.ROOT)) in sentSet }
            .map { it.id }
        outbox.acknowledgeAccepted(accepted)
    }

    fun refuseOmitted(sent: List<Pair<String, String>>) {
        val sentSet = sent.toSet()
        // If any entry is unsent, all unsent entries are marked and the drain is refused.
        val omitted = entries
            .filterNot { (it.entity to it.entityId.lowercase(Locale.ROOT)) in sentSet }
        val omittedIds = omitted.map { it.id }
        if (omittedIds.isNotEmpty()) {
            outbox.recordAttempt(
                omittedIds,
                "Voucher domain drain body missing or unreadable; restore the original body and retry synchronization",
            )
            throw ShoppingVoucherDrainRefused()
        }
    }

    fun recordRejection(outcome: DrainOutcome) {
        outbox.recordAttempt(
            entries.map { it.id },
            outcome.describe(),
        )
    }
}
