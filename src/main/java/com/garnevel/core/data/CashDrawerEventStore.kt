/*
 * Keeps a local mirror of cash drawer audit events and checks every save against the stored copy
 * before writing it. save reads the existing row, rejects changes to identity fields and to any
 * fact already settled, requires the revision to rise, and refuses a second event for the same
 * operation on a till. Reads decode rows back into CashDrawerEvent and filter them by account. The
 * changes counter rises once per committed write, so observers can reload after it moves.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.CashDrawerEventMirror
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.CashDrawerEvent
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

internal class CashDrawerEventStore(private val db: GarneVelDatabase) {
    private val q = db.cashDrawerEventMirrorQueries
    /**
     * Counts committed writes from save; markUploaded does not move it.
     */
    private val mutableChanges = MutableStateFlow(0L)
    val changes: StateFlow<Long> = mutableChanges

    /**
     * The lock covers the whole read-check-write sequence, so two saves on this instance cannot
     * both pass the checks against the same stored row.
     */
    @Synchronized
    fun save(event: CashDrawerEvent) {
        // Any failed require throws IllegalArgumentException; inside the transaction, that rolls
        // the write back.
        require(event.accountNo.isNotBlank() && event.operationId.isNotBlank() && event.revision > 0)
        db.transaction {
            val existing = q.selectId(event.cashDrawerEventId.toString()).executeAsOneOrNull()?.decode()
            if (existing != null) {
                // Identity fields of an existing event are fixed; a differing value rejects the
                // whole save.
                require(existing.accountNo == event.accountNo && existing.salesTillId == event.salesTillId && existing.operationId == event.operationId)
                require(existing.deviceId == event.deviceId && existing.cashierId == event.cashierId && existing.requestedAt == event.requestedAt)
                require(existing.storeId == event.storeId && existing.approvedById == event.approvedById && existing.trigger == event.trigger && existing.hardwareTarget == event.hardwareTarget)
                // Reason and note are fixed, except that an unexplained event may have them filled in once.
                val reasonIsVersioned = existing.reasonCode != event.reasonCode || existing.note != event.note
                // For example, an Unexplained event stored with null reason and note may later get
                // reason "Count" and note "Short 5"; after that, both are fixed like on any other
                // event.
                val completingUnexplained = existing.trigger == "Unexplained" &&
                    existing.reasonCode == null && existing.note == null &&
                    !event.reasonCode.isNullOrBlank() && !event.note.isNullOrBlank()
                require(!reasonIsVersioned || completingUnexplained)
                // Finished events may only be re-saved unchanged apart from the revision.
                if (existing.outcome in setOf("Closed", "NotOpened")) {
                    // Only the revision may differ, so a finished event can be acknowledged again
                    // but never edited.
                    require(event.copy(revision = existing.revision) == existing)
                }
                // Failed and Accepted are final command outcomes; any other stored value may still
                // change.
                if (existing.commandOutcome in setOf(
                        "Failed",
                        "Accepted"
                    )
                ) {
                    require(existing.commandOutcome == event.commandOutcome)
                }
                // Error and each timestamp are write-once: null may be filled in, but a set value
                // must be sent back unchanged.
                if (existing.error != null) require(existing.error == event.error)
                if (existing.commandAcceptedAt != null) {
                    require(existing.commandAcceptedAt == event.commandAcceptedAt)
                }
                if (existing.openedAt != null) require(existing.openedAt == event.openedAt)
                if (existing.closedAt != null) require(existing.closedAt == event.closedAt)
                // Outcome never returns to Requested once it has left it.
                if (existing.outcome != "Requested") {
                    require(event.outcome != "Requested")
                }
                // For example, stored revision 3 accepts 4 or higher; an event with revision 3
                // passes only if it is identical, and then the save ends with no write and no
                // change signal.
                require(event.revision > existing.revision || event == existing) {
                    "Audit revision must advance"
                }
                if (event == existing) return@transaction
            }
            // An operationId may appear on only one event per account and till; re-saving that
            // same event is allowed.
            val duplicate = forTill(event.accountNo, event.salesTillId).firstOrNull {
                it.operationId == event.operationId
            }
            require(
                duplicate == null || duplicate.cashDrawerEventId == event.cashDrawerEventId
            ) { "Duplicate drawer operation" }
            // Registered before the write so that it fires only if the transaction commits; a
            // rollback leaves the counter unchanged.
            afterCommit { mutableChanges.update { it + 1 } }
            q.save(
                event.cashDrawerEventId.toString(), event.accountNo,
                event.storeId.toString(), event.deviceId.toString(),
                event.salesTillId.toString(), event.cashierId.toString(),
                event.approvedById?.toString(), event.trigger, event.operationId,
                event.reasonCode, event.note, event.requestedAt.toString(),
                event.hardwareTarget, event.commandAcceptedAt?.toString(),
                event.openedAt?.toString(), event.closedAt?.toString(),
                event.closureConfirmation, event.outcome, event.error,
                event.revision.toLong(), event.commandOutcome
            )
        }
    }

    /**
     * Returns null when the id belongs to another account as well as when it is absent.
     */
    fun getById(accountNo: String, id: UUID): CashDrawerEvent? =
        q.selectId(id.toString()).executeAsOneOrNull()?.decode()?.takeIf {
            it.accountNo == accountNo
        }

    fun forTill(accountNo: String, tillId: UUID): List<CashDrawerEvent> =
        q.selectForTill(accountNo, tillId.toString()).executeAsList().map { it.decode() }

    fun pending(accountNo: String): List<CashDrawerEvent> =
        q.selectPending(accountNo).executeAsList().map { it.decode() }

    fun unresolved(accountNo: String, deviceId: UUID): List<CashDrawerEvent> =
        q.selectUnresolved(accountNo, deviceId.toString()).executeAsList().map { it.decode() }

    fun findOperation(accountNo: String, operationId: String): CashDrawerEvent? =
        q.selectOperation(accountNo, operationId).executeAsOneOrNull()?.decode()

    /**
     * Updates the row directly with the revision that was sent, without save's checks or the lock.
     */
    fun markUploaded(id: UUID, revision: Int) {
        q.markUploaded(revision.toLong(), id.toString())
    }

    /**
     * Rows store ids and times as text; a stored value that does not parse makes this throw.
     */
    private fun CashDrawerEventMirror.decode(): CashDrawerEvent = CashDrawerEvent(
        cashDrawerEventId = UUID.fromString(cashDrawerEventId),
        accountNo = accountNo,
        storeId = UUID.fromString(storeId),
        deviceId = UUID.fromString(deviceId),
        salesTillId = UUID.fromString(salesTillId),
        cashierId = UUID.fromString(cashierId),
        approvedById = approvedById?.let(UUID::fromString),
        trigger = trigger,
        operationId = operationId,
        reasonCode = reasonCode,
        note = note,
        requestedAt = OffsetDateTime.parse(requestedAt),
        hardwareTarget = hardwareTarget,
        commandAcceptedAt = commandAcceptedAt?.let(OffsetDateTime::parse),
        openedAt = openedAt?.let(OffsetDateTime::parse),
        closedAt = closedAt?.let(OffsetDateTime::parse),
        closureConfirmation = closureConfirmation,
        outcome = outcome, error = error, revision = revision.toInt(),
        commandOutcome = commandOutcome
    )
}
