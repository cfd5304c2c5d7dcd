package com.garnevel.core.data

import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.TableSession
import com.garnevel.core.model.TableSessionStatus
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Saves a table-session change locally in [TableSessionStore] and enqueues it
 * in the [MessageOutbox] for push, in one step.
 */
class TableSessionWriter(
    private val sessions: TableSessionStore,
    private val outbox: MessageOutbox,
) {

    /** Marks the session as pending push, stores it and enqueues it with [operation]. */
    fun save(session: TableSession, now: OffsetDateTime, operation: String): TableSession {
        // Every change, even one to a session that arrived already synced, is re-marked as a
        // pending local change to push.
        val c = session.copy(syncStatus = SyncStatus.PendingPush, lastSyncDirection = SyncDirection.None)
        // The re-marked copy, not the caller's session, is what gets stored; the outbox is given
        // the session id, not the session.
        sessions.upsert(c)
        outbox.enqueueForDrain(ENTITY, c.tableSessionId.toString(), "TableSession", now, operation)
        // Callers should keep this copy so their in-memory session matches the stored sync state.
        return c
    }

    /** Start a session (free → seated). */
    fun seat(
        diningTableId: UUID,
        sessionId: UUID,
        patronCount: Int?,
        reservationId: UUID?,
        note: String?,
        now: OffsetDateTime,
    ): TableSession = save(
        TableSession(
            tableSessionId = sessionId,
            diningTableId = diningTableId,
            status = TableSessionStatus.Seated,
            patrons = patronCount,
            tableReservationId = reservationId,
            notes = note,
            timestamp = now,
        ),
        now,
        OPERATION_SEAT,
    )

    /** Change the party size on an existing session. */
    fun changePatrons(session: TableSession, patronCount: Int?, now: OffsetDateTime): TableSession = save(
        session.copy(patrons = patronCount),
        now,
        OPERATION_PATRONS,
    )

    /** Ordered: the session now carries its ticket. */
    fun attachTicket(session: TableSession, ticketId: UUID, now: OffsetDateTime): TableSession = save(
        session.copy(status = TableSessionStatus.Ordered, ticketId = ticketId, timestamp = now),
        now,
        OPERATION_ORDER,
    )

    /** Paid/freed: session → paid. */
    fun release(session: TableSession, now: OffsetDateTime): TableSession = save(
        // ticketId is kept as is.
        session.copy(status = TableSessionStatus.Paid, timestamp = now),
        now,
        OPERATION_RELEASE,
    )

    /** Cancels the seating: session → available. */
    fun cancelSeating(session: TableSession, now: OffsetDateTime): TableSession = save(
        session.copy(status = TableSessionStatus.Available, timestamp = now),
        now,
        OPERATION_CANCEL_SEATING,
    )

    /**
     * These strings are written into the outbox, so renaming one changes what is queued for push.
     * ENTITY is public so other code can refer to table-session outbox entries.
     */
    companion object {
        const val ENTITY = "TableSession"
        private const val OPERATION_SEAT = "SeatTable"
        private const val OPERATION_PATRONS = "ChangePatrons"
        private const val OPERATION_ORDER = "OrderTable"
        private const val OPERATION_RELEASE = "ReleaseTable"
        private const val OPERATION_CANCEL_SEATING = "CancelSeating"
    }
}
