package com.garnevel.count.domain

import com.garnevel.core.provisioning.SecureStore
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Keeps the open count session in the secure store as one separator-joined string.
 */
class CountSessionStore(private val store: SecureStore) {

    /** Current CountSession, null if not opened yet, already finished or unreadable. */
    fun current(): CountSession? =
        store.get("count-session")?.takeIf { it.isNotBlank() }?.let(Companion::decode)

    /** Lock in an opened count. */
    fun start(session: CountSession) = store.put("count-session", encode(session))

    /** "Finish counting": clear the stored session. */
    fun finish() = store.put("count-session", null)

    companion object {
        /** Separates the encoded fields. */
        const val FIELD_SEPARATOR = '\u001F'

        // Only joins the dates inside the join's last field. ISO dates contain no comma.
        private const val DATE_SEPARATOR = ','

        // Null optional fields are written as empty strings, which decode reads back as null. The
        // result has 7 fields without a join and 9 with one. Fields must not contain
        // FIELD_SEPARATOR, because decode tells the layout apart by field count.
        fun encode(session: CountSession): String {
            val fields = listOf(
                session.closingDate.toString(), session.countedAt.toString(),
                session.location ?: "", session.employeeName,
                session.employeeId?.toString() ?: "", session.note ?: "",
                // the mode classifies the count (Now | Late)
                session.mode.name,
            ) + (session.join?.let { listOf(it.joinsFrom.toString(), it.joinedDates.joinToString(DATE_SEPARATOR.toString())) }
                ?: emptyList())
            return fields.joinToString(FIELD_SEPARATOR.toString())
        }

        fun decode(blob: String): CountSession? {
            // Kotlin's split keeps trailing empty parts, so a session ending in an empty note
            // still yields its full field count.
            val f = blob.split(FIELD_SEPARATOR)
            // 6 = without the mode (older blobs).
            // 7 = 6 + the mode.
            // 9 = 7 + the join (join-from + joined dates).
            if (f.size != 6 && f.size != 7 && f.size != 9) return null
            // An unparsable date drops the whole session. A bad employee id or join only drops
            // that field.
            val closingDate = runCatching { LocalDate.parse(f[0]) }.getOrNull() ?: return null
            val countedAt = runCatching { OffsetDateTime.parse(f[1]) }.getOrNull() ?: return null
            return CountSession(
                closingDate = closingDate,
                countedAt = countedAt,
                location = f[2].takeIf { it.isNotBlank() },
                employeeName = f[3],
                // an unreadable id is dropped, the session itself stays
                employeeId = f[4].takeIf { it.isNotBlank() }?.let { runCatching { UUID.fromString(it) }.getOrNull() },
                note = f[5].takeIf { it.isNotBlank() },
                // the mode (7th field); if absent or unknown, Late when the closing date
                // precedes the counting day, otherwise Now.
                mode = f.getOrNull(6)?.let { name -> CountMode.entries.firstOrNull { it.name == name } }
                    ?: if (closingDate < countedAt.toLocalDate()) CountMode.Late else CountMode.Now,
                // the join (8th-9th fields) that closes this day, if any.
                join = if (f.size == 9) decodeJoin(f[7], f[8]) else null,
            )
        }

        /** Null if the join-from date or any joined date is unreadable. */
        private fun decodeJoin(from: String, dates: String): CountJoin? {
            val joinsFrom = runCatching { LocalDate.parse(from) }.getOrNull() ?: return null
            // An empty dates field gives an empty list. The return inside the inline map exits
            // decodeJoin, so one bad date makes the join null while the session survives.
            val joinedDates = dates.split(DATE_SEPARATOR).filter { it.isNotBlank() }
                .map { runCatching { LocalDate.parse(it) }.getOrNull() ?: return null }
            return CountJoin(joinsFrom = joinsFrom, joinedDates = joinedDates)
        }
    }
}
