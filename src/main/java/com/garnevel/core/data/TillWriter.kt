package com.garnevel.core.data

import com.garnevel.core.model.Employee
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.feature.checkout.TillNumberGenerator
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Writes [SalesTill] headers to the [TillStore] and queues them in the [MessageOutbox] for drain.
 *
 * `openOrResume` opens the cashier's till or resumes their open one (one open till per cashier);
 * `openWithFloat` always opens a new till; `closeTill` closes a till, stamping its totals and counted cash.
 */
class TillWriter(
    private val tills: TillStore,
    private val outbox: MessageOutbox,
    private val cashObserver: CashOperationObserver? = null,
    // Supplies the ids of newly opened tills.
    private val newId: () -> UUID,
) {
    /**
     * For callers without cash tracking: no float operation is prepared or reported.
     */
    constructor(
        tills: TillStore,
        outbox: MessageOutbox,
        newId: () -> UUID,
    ) : this(tills, outbox, null, newId)

    /**
     * Same as the primary constructor, with the observer taken last.
     */
    constructor(
        tills: TillStore,
        outbox: MessageOutbox,
        newId: () -> UUID,
        observer: CashOperationObserver,
    ) : this(tills, outbox, observer, newId)

    /**
     * Open the cashier's till for [date], or resume their already-open one (status `Open` or `New`). Returns the open
     * till either way; a fresh one has status `Open` and [startingCash] as its float.
     */
    fun openOrResume(
        cashier: Employee,
        deviceId: UUID,
        storeId: UUID,
        date: LocalDate,
        now: OffsetDateTime,
        sequence: Int = 1,
        startingCash: BigDecimal = BigDecimal.ZERO,
    ): SalesTill =
        tills.db.transactionWithResult {
            // Only the cashier's most recent till is checked for an open status.
            val existing = tills.latestForCashier(cashier.employeeId)
            // One open till per cashier: resume it instead of opening a second one.
            if (existing != null && (existing.status == SalesTillStatus.Open || existing.status == SalesTillStatus.New)) {
                // A resumed till is returned as stored. Nothing is written or queued, and no float
                // operation is prepared. date, startingCash and sequence are ignored.
                return@transactionWithResult existing
            }
            // Highest number already used for this device and day; the next number follows it.
            val last = tills.maxNo(TillNumberGenerator.scopeNoLike(deviceId, date))
            val till =
                SalesTill(
                    salesTillId = newId(),
                    storeId = storeId,
                    deviceId = deviceId,
                    no = TillNumberGenerator.next(deviceId, date, last, minimumSequence = sequence),
                    cashierId = cashier.employeeId,
                    cashier = cashier.name,
                    status = SalesTillStatus.Open,
                    date = date,
                    opened = now,
                    startingCash = startingCash,
                    syncStatus = SyncStatus.PendingPush,
                    lastSyncDirection = SyncDirection.None,
                )
            // The row and the outbox entry share this transaction. If anything below throws,
            // neither is kept and committed is never called.
            tills.upsert(till)
            // Prepare the float cash operation inside this transaction; report it once the transaction commits.
            val floatId =
                cashObserver?.prepare(
                    trigger = "Float",
                    operationId = "Float:${till.salesTillId}",
                    tillId = till.salesTillId,
                    cashierId = till.cashierId,
                    amount = till.startingCash,
                )
            // The OpenTill entry is keyed by the till id. The till stays PendingPush until that
            // entry is drained.
            outbox.enqueueForDrain("SalesTill", till.salesTillId.toString(), "SalesTill", now, "OpenTill")
            // Runs only once the transaction commits, so a rolled-back open never reports its
            // float.
            afterCommit { cashObserver?.committed(floatId) }
            till
        }

    /**
     * Open a new till for [cashierId] with [startingCash] as its float, without resuming an already-open one.
     */
    fun openWithFloat(
        cashierId: UUID,
        cashierName: String,
        deviceId: UUID,
        storeId: UUID,
        date: LocalDate,
        now: OffsetDateTime,
        startingCash: BigDecimal,
        sequence: Int = 1,
    ): SalesTill =
        tills.db.transactionWithResult {
            // No open-till check here, so a cashier can hold several open tills. Numbering still
            // follows the device/day maximum, as in openOrResume.
            val last = tills.maxNo(TillNumberGenerator.scopeNoLike(deviceId, date))
            val till =
                SalesTill(
                    salesTillId = newId(),
                    storeId = storeId,
                    deviceId = deviceId,
                    no = TillNumberGenerator.next(deviceId, date, last, minimumSequence = sequence),
                    cashierId = cashierId,
                    cashier = cashierName,
                    status = SalesTillStatus.Open,
                    date = date,
                    opened = now,
                    startingCash = startingCash,
                    syncStatus = SyncStatus.PendingPush,
                    lastSyncDirection = SyncDirection.None,
                )
            tills.upsert(till)
            // Float cash operation prepared inside this transaction; reported after commit.
            val floatId =
                cashObserver?.prepare(
                    trigger = "Float",
                    operationId = "Float:${till.salesTillId}",
                    tillId = till.salesTillId,
                    cashierId = till.cashierId,
                    amount = till.startingCash,
                )
            outbox.enqueueForDrain("SalesTill", till.salesTillId.toString(), "SalesTill", now, "OpenTill")
            afterCommit { cashObserver?.committed(floatId) }
            till
        }

    /**
     * Close a till: stamp totals / closure details and flip status to [SalesTillStatus.Closed] on the same row, then
     * queue it for drain.
     *
     * When a [CashOperationObserver] is wired, it must have no unresolved cash operations before the close.
     */
    fun closeTill(
        till: SalesTill,
        countedCash: BigDecimal,
        now: OffsetDateTime,
        totalSales: BigDecimal? = null,
        totalCashSales: BigDecimal? = null,
    ): SalesTill {
        // Checked before anything is written, so a close refused here leaves the stored till
        // unchanged.
        cashObserver?.requireResolved()
        // Nonzero supplied totals override the till's own; null or zero keeps the till's totals.
        val closed =
            till.copy(
                status = SalesTillStatus.Closed,
                closed = now,
                totalSales = (totalSales?.takeIf { it.signum() != 0 }) ?: till.totalSales,
                totalCashSales = (totalCashSales?.takeIf { it.signum() != 0 }) ?: till.totalCashSales,
                endingCash = countedCash,
                syncStatus = SyncStatus.PendingPush,
                lastSyncDirection = SyncDirection.None,
            )
        // Stored with the merged totals: a supplied totalSales of 0 keeps a stored 120.50, while
        // 95.00 replaces it. syncStatus is back to PendingPush, so pendingPush returns this till
        // again.
        tills.upsert(closed)
        // Queued with the CloseTill action, separate from the OpenTill entry for the same till id.
        outbox.enqueueForDrain("SalesTill", closed.salesTillId.toString(), "SalesTill", now, "CloseTill")
        // The caller's till object is left as it was; only the returned copy is closed.
        return closed
    }
}
