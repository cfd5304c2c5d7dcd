package com.garnevel.count.domain

import com.garnevel.core.model.StockTake
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID

/**
 * A finished early count held "Pending sync": its metadata stays local until its closing date
 * has fully elapsed, after which its rows may be posted.
 *
 * Identity is (closingDate, location, storeId).
 */
data class HeldCount(
    val closingDate: LocalDate,
    val location: String?,
    val storeId: UUID?,
    val startedAt: OffsetDateTime,
    val employeeName: String,
    val employeeId: UUID?,
    val note: String?,
) {
    /** Rebuild the [CountSession] a conflict prompt compares against. */
    fun toSession(): CountSession =
        CountSession(closingDate, startedAt, location, employeeName, employeeId, note, CountMode.Early)

    /**
     * The start of the day after this closing date in [zone] — the instant its counted rows
     * become postable.
     */
    fun closeEndsAt(zone: ZoneId = ZoneId.systemDefault()): OffsetDateTime =
        closingDate.plusDays(1L).atStartOfDay(zone).toOffsetDateTime()

    /** Whether the held rows may be posted now: only after the closing date has fully elapsed ([closeEndsAt]). */
    fun isReadyToPost(now: OffsetDateTime, zone: ZoneId = ZoneId.systemDefault()): Boolean =
        !now.isBefore(closeEndsAt(zone))

    /** Same closing date + location + store. */
    fun sameScope(other: HeldCount): Boolean =
        closingDate == other.closingDate && location == other.location && storeId == other.storeId

    /**
     * This held count's rows out of [all]: same scope, physically counted no later than the closing
     * date, still pending push and never synced or drained.
     */
    fun rowsFrom(all: List<StockTake>): List<StockTake> = all.filter { take ->
        take.closingDate == closingDate && take.location == location && take.storeId == storeId &&
            take.physicalCount != null &&
            take.countedAt.let { countedAt -> countedAt != null && !countedAt.toLocalDate().isAfter(closingDate) } &&
            take.syncStatus == SyncStatus.PendingPush &&
            take.lastSyncDirection == SyncDirection.None &&
            take.drainedTimestamp == null
    }

    companion object {
        /**
         * The session's countedAt becomes startedAt, and storeId is supplied separately because
         * toSession builds the session without one. The resulting hold is matched by closingDate,
         * location and storeId (see sameScope), so a null location or storeId counts as its own
         * scope: it only matches other held counts or rows whose value is also null.
         */
        fun from(session: CountSession, storeId: UUID?): HeldCount = HeldCount(
            closingDate = session.closingDate,
            location = session.location,
            storeId = storeId,
            startedAt = session.countedAt,
            employeeName = session.employeeName,
            employeeId = session.employeeId,
            note = session.note,
        )
    }
}
