package com.garnevel.core.data

import com.garnevel.core.data.db.GoldMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.GoldRate
import com.garnevel.core.wire.JsonCodec
import java.time.LocalDate
import java.util.UUID

/**
 * Purity-rate cache. Stores gold-rate rows in their full JSON form and
 * resolves the rate per purity for a given date and store scope.
 */
class GoldRateStore(db: GarneVelDatabase) {

    /**
     * isAhead is true only when no quote exists on or before the requested date, so the rate is
     * dated later.
     */
    data class Resolved(val rate: GoldRate, val isAhead: Boolean)

    private val q: GoldMirrorQueries = db.goldMirrorQueries

    fun upsert(r: GoldRate) {
        // An EMPTY_UUID store id is stored as null, the same way scope() maps it, so such rows
        // match company-wide lookups.
        q.upsertRate(
            id = r.goldRateId.toString(),
            json = JsonCodec.encodeGoldRate(r),
            date = r.date.toString(),
            purityCode = r.purityCode,
            storeId = r.storeId?.takeIf { it != EMPTY_UUID }?.toString(),
            quotedAt = r.quotedAt?.toString(),
            isDiscontinued = if (r.isDiscontinued) 1L else 0L,
        )
    }

    /** Board rows for [date] in the given store scope, one per purity (case-insensitive). */
    fun boardForDate(date: LocalDate, storeId: UUID?): List<GoldRate> = try {
        // Rows keep query order, so distinctBy keeps the first row of each purity. Any failure
        // yields an empty board.
        q.selectBoardForDate(date.toString(), scope(storeId)).executeAsList()
            .map { JsonCodec.decodeGoldRate(it) }
            .distinctBy { it.purityCode.lowercase() }
    } catch (e: Throwable) {
        emptyList()
    }

    /**
     * Board-ready rates for a date: latest rate at-or-before [date] per purity,
     * scoped to [storeId] (nulls = company-wide). If a purity has no on-or-
     * before quote, fall back to its earliest upcoming rate flagged
     * [Resolved.isAhead].
     */
    fun resolveBoard(
        date: LocalDate,
        storeId: UUID?,
        extraPurityCodes: Collection<String> = emptyList(),
    ): List<Resolved> {
        // Union of the mirror's purity codes and the extra ones, de-duplicated
        // case-insensitively and skipping blanks.
        val codes = LinkedHashMap<String, String>() // lowercase-key -> first-seen original
        // Mirror codes come before the extra codes, so on a case clash the mirror's spelling is
        // kept.
        for (code in purityCodes(storeId) + extraPurityCodes) {
            if (code.isBlank()) continue
            codes.putIfAbsent(code.lowercase(), code)
        }
        // Purities with neither an on-or-before quote nor a later one are dropped.
        return codes.values.mapNotNull { purityCode ->
            latestForPurity(purityCode, date, storeId)?.let { Resolved(it, isAhead = false) }
                ?: earliestOnOrAfterForPurity(purityCode, date, storeId)
                    ?.let { Resolved(it, isAhead = true) }
        }
            // Never list a purity twice under a case difference.
            .distinctBy { it.rate.purityCode.lowercase() }
            .sortedBy { it.rate.purityCode }
    }

    /** Purity codes the mirror can quote. */
    fun purityCodes(storeId: UUID?): List<String> = try {
        q.selectPurityCodes(scope(storeId)).executeAsList()
    } catch (e: Throwable) {
        emptyList()
    }

    /**
     * Any failure, including a row that won't decode, returns null and looks the same as having no
     * quote.
     */
    fun latestForPurity(
        purityCode: String,
        date: LocalDate,
        storeId: UUID?,
    ): GoldRate? = try {
        q.selectLatestForPurity(purityCode, date.toString(), scope(storeId))
            .executeAsOneOrNull()?.let { JsonCodec.decodeGoldRate(it) }
    } catch (e: Throwable) {
        null
    }

    fun earliestOnOrAfterForPurity(
        purityCode: String,
        date: LocalDate,
        storeId: UUID?,
    ): GoldRate? = try {
        q.selectEarliestOnOrAfterForPurity(purityCode, date.toString(), scope(storeId))
            .executeAsOneOrNull()?.let { JsonCodec.decodeGoldRate(it) }
    } catch (e: Throwable) {
        null
    }

    /**
     * Returns 0 on failure, the same as an empty cache.
     */
    fun count(storeId: UUID?): Long = try {
        q.countRates(scope(storeId)).executeAsOne()
    } catch (e: Throwable) {
        0L
    }

    /** Prune cached rates dated before [date]. */
    fun pruneBefore(date: LocalDate) {
        // Dates are compared as ISO yyyy-MM-dd text, which sorts in date order. Failures are
        // ignored.
        try {
            q.deleteRatesOlderThan(date.toString())
        } catch (_: Throwable) {
        }
    }

    /** Store scope to compare in SQL, or null for app-wide rates. */
    private fun scope(storeId: UUID?): String? = storeId?.takeIf { it != EMPTY_UUID }?.toString()
}
