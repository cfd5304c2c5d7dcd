package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.LoyaltyProgramMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.LoyaltyProgram
import com.garnevel.core.wire.JsonCodec
import java.time.LocalDate

/**
 * The mirror of the loyalty programs, stored as JSON payloads. Reads and [replaceAll] swallow failures and report
 * null, zero or false; [upsert] lets them through.
 */
class LoyaltyProgramStore(db: GarneVelDatabase) {

    private val q = db.loyaltyProgramMirrorQueries

    /**
     * Failures are not caught here, so inside replaceAll a failed upsert throws out of the
     * transaction and rolls it back.
     */
    fun upsert(p: LoyaltyProgram): QueryResult<Long> =
        q.upsertLoyaltyProgram(
            id = p.loyaltyProgramId.toString(),
            json = JsonCodec.encodeLoyaltyProgram(p),
            isDiscontinued = if (p.isDiscontinued) 1L else 0L,
        )

    /** The first stored active program in effect on [date], or null. */
    fun activeOn(date: LocalDate): LoyaltyProgram? = runCatching {
        // The first match in query order wins; one undecodable payload makes the result null even
        // if other rows are valid.
        q.selectActivePrograms()
            .executeAsList()
            .map(JsonCodec::decodeLoyaltyProgram)
            .firstOrNull { it.isActiveOn(date) }
    }.getOrNull()

    fun count(): Long = runCatching { q.countAll().executeAsOne() }.getOrDefault(0L)

    /**
     * The delete and all inserts commit together; on any failure the old programs stay and the
     * result is false.
     */
    fun replaceAll(programs: List<LoyaltyProgram>): Boolean = runCatching {
        q.transaction {
            q.deleteAllLoyaltyPrograms()
            programs.forEach { upsert(it) }
        }
        true
    }.getOrDefault(false)
}
