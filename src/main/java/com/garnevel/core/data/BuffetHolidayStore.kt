package com.garnevel.core.data

import com.garnevel.core.data.db.BuffetMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.BuffetHoliday
import com.garnevel.core.wire.JsonCodec
import java.time.LocalDate

/**
 * Local mirror for buffet [BuffetHoliday] rows, keyed by `buffet_holiday_id` and looked up by
 * date through [on]. See [BuffetPackageStore] for the pattern.
 */
class BuffetHolidayStore(db: GarneVelDatabase) {
    private val queries: BuffetMirrorQueries = db.buffetMirrorQueries

    fun upsert(holiday: BuffetHoliday): Any =
        runCatching {
            queries.upsertBuffetHoliday(
                id = holiday.buffetHolidayId.toString(),
                date = holiday.date.toString(),
                storeId = holiday.storeId.toString(),
                json = JsonCodec.encodeBuffetHoliday(holiday),
            )
        }.getOrDefault(Unit)

    /** Every stored holiday whose date is [date]. */
    fun on(date: LocalDate): List<BuffetHoliday> =
        runCatching {
            // No store id is passed, so holidays of every store on that date are returned.
            queries.selectBuffetHolidaysOn(date.toString()).executeAsList()
                .map { JsonCodec.decodeBuffetHoliday(it) }
        }.getOrDefault(emptyList())

    fun count(): Long =
        runCatching { queries.countBuffetHolidays().executeAsOne() }.getOrDefault(0L)
}
