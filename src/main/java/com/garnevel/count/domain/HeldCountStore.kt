package com.garnevel.count.domain

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.garnevel.core.provisioning.SecureStore
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Local persistence for finished early counts waiting to be posted: [HeldCount] metadata as one
 * JSON blob in the [SecureStore], so a held count survives an app restart.
 *
 * A blob that cannot be read degrades to "no held counts"; unreadable entries are skipped.
 */
class HeldCountStore(private val store: SecureStore) {
    private val mapper = ObjectMapper()

    fun all(): List<HeldCount> {
        // A missing or blank blob reads as no held counts.
        val raw = store.get(KEY)?.takeIf { it.isNotBlank() } ?: return emptyList()
        // Malformed JSON or a root that is not an array also yields an empty list instead of
        // throwing.
        val array = runCatching { mapper.readTree(raw) }.getOrNull() as? ArrayNode ?: return emptyList()
        return array.mapNotNull { node ->
            runCatching {
                // An entry whose closingDate, startedAt or id text does not parse (including a
                // missing closingDate or startedAt) is dropped, and the other entries still load.
                HeldCount(
                    closingDate = LocalDate.parse(node.path("closingDate").asText()),
                    location = node.path("location").takeUnless { it.isNull || it.isMissingNode }?.asText(),
                    storeId = node.path("storeId").takeUnless { it.isNull || it.isMissingNode }
                        ?.asText()?.let(UUID::fromString),
                    startedAt = OffsetDateTime.parse(node.path("startedAt").asText()),
                    employeeName = node.path("employeeName").asText(""),
                    employeeId = node.path("employeeId").takeUnless { it.isNull || it.isMissingNode }
                        ?.asText()?.let(UUID::fromString),
                    note = node.path("note").takeUnless { it.isNull || it.isMissingNode }?.asText(),
                )
            }.getOrNull()
        }
    }

    /** Hold a finished early count. One hold per scope — re-holding an already held scope does nothing. */
    @Synchronized
    fun hold(held: HeldCount) {
        // This reads, modifies and rewrites the whole blob. @Synchronized serialises it only on
        // this instance.
        val current = all()
        // Matching is by scope, not equality. A second hold for the same scope with a different
        // employee or note is ignored, and the first one is kept.
        if (current.any { it.sameScope(held) }) return
        write(current + held)
    }

    /** Release a held count once it has been posted or discarded. */
    @Synchronized
    fun release(held: HeldCount) {
        // Removal is by scope, so a HeldCount whose metadata differs from the stored one still
        // releases it.
        write(all().filterNot { it.sameScope(held) })
    }

    private fun write(held: List<HeldCount>) {
        if (held.isEmpty()) {
            // An empty list is stored as null, not as an empty array.
            store.put(KEY, null)
            return
        }
        val array = mapper.createArrayNode()
        held.forEach { current ->
            array.addObject().apply {
                // These ISO strings are what LocalDate.parse and OffsetDateTime.parse in all()
                // read back.
                put("closingDate", current.closingDate.toString())
                // Absent values are written as explicit JSON null. all() treats null and missing
                // the same way.
                if (current.location != null) put("location", current.location) else putNull("location")
                if (current.storeId != null) put("storeId", current.storeId.toString()) else putNull("storeId")
                put("startedAt", current.startedAt.toString())
                put("employeeName", current.employeeName)
                if (current.employeeId != null) put("employeeId", current.employeeId.toString()) else putNull("employeeId")
                if (current.note != null) put("note", current.note) else putNull("note")
            }
        }
        store.put(KEY, mapper.writeValueAsString(array))
    }

    private companion object {
        const val KEY = "held-counts"
    }
}
