/*
 * Sends sale-related outbox claims to a remote endpoint in batches. Each cycle reads claims, loads
 * the matching rows from the stores, encodes them as one terminal sync batch and hands that batch
 * to the transport. An accepted batch acknowledges its claims and marks till and stock rows
 * drained, and claims whose rows cannot be loaded are pruned. A refused batch is retried in
 * smaller slices, first per till and then per sale, unless its status stops the whole pass.
 * drainOnce runs one cycle, and drainAll pages through the outbox up to the last claim present
 * when it starts; both hold a mutex shared by every instance for one cycle at a time. In
 * create-only member mode a member registration phase runs first, and its count is folded into the
 * cycle result.
 */
package com.garnevel.core.sync

import com.garnevel.core.data.CustomerStore
import com.garnevel.core.data.LoyaltyProgramPointStore
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.OutboxEntry
import com.garnevel.core.data.RedemptionStore
import com.garnevel.core.data.ReturnedReceiptStore
import com.garnevel.core.data.SalesStore
import com.garnevel.core.data.TillStockStore
import com.garnevel.core.data.TillStore
import com.garnevel.core.data.UpsellEventStore
import com.garnevel.core.model.CouponUsage
import com.garnevel.core.model.Customer
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.LoyaltyProgramPoint
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentAuditLog
import com.garnevel.core.model.PromotionRedemption
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TillStockMovement
import com.garnevel.core.model.TillStockTransfer
import com.garnevel.core.model.UpsellEvent
import com.garnevel.core.wire.encodeTerminalSyncBatch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale
import java.util.UUID

/** Drains sale-graph outbox claims through [transport], one batch per mutex hold. */
class SaleDrainCoordinator(
    private val outbox: MessageOutbox,
    private val sales: SalesStore,
    private val tills: TillStore,
    private val returns: ReturnedReceiptStore,
    private val transport: DrainTransport,
    private val deviceId: UUID,
    private val customers: CustomerStore? = null,
    private val loyaltyPoints: LoyaltyProgramPointStore? = null,
    private val tillStock: TillStockStore? = null,
    private val redemptions: RedemptionStore? = null,
    private val upsellEvents: UpsellEventStore? = null,
    /**
     * When true, members register through [MemberRegistrationDrainPhase] before the
     * sale graph drains, and every encoded batch carries customer snapshots.
     */
    private val createOnlyMemberRegistration: Boolean = false,
    /**
     * Optional gate checked at the start of each pass, before the outbox is read:
     * when it resolves false the pass drains nothing. Null means no gate.
     */
    private val beforeSales: (suspend () -> Boolean)? = null,
) {
    // One cycle per mutex hold.
    suspend fun drainOnce(
        batchSize: Long = DEFAULT_BATCH_SIZE,
        drainedAt: String,
    ): DrainCycleResult {
        // The gate runs before the mutex is taken, so a refusing gate never waits on another
        // drain. The status 0 it returns is one of RETRY_WHOLE_PASS_STATUSES.
        if (beforeSales?.invoke() == false) return DrainCycleResult.Rejected(httpStatus = 0)
        return drainMutex.withLock {
            // The batch is read inside the lock, so no other drain in this process runs between
            // reading these claims and settling them.
            drainOnceUnlocked(outbox.takeBatchFor(ENTITIES, batchSize), drainedAt)
        }
    }

    /**
     * Settles a list of entries that has already been claimed. Callers must hold drainMutex, which
     * is why drainOnce and drainAll both call it inside withLock.
     */
    private suspend fun drainOnceUnlocked(
        entries: List<OutboxEntry>,
        drainedAt: String,
    ): DrainCycleResult {
        // Idle is what makes drainAll end its pass.
        if (entries.isEmpty()) return DrainCycleResult.Idle
        // In create-only member mode the members register first; only the entries the
        // phase hands back go through the sale graph.
        if (createOnlyMemberRegistration) {
            // A new phase object is built on every cycle, with the same stores, transport and
            // device id as the coordinator.
            val phase = MemberRegistrationDrainPhase(
                outbox,
                sales,
                tills,
                returns,
                customers,
                loyaltyPoints,
                redemptions,
                upsellEvents,
                tillStock,
                transport,
                deviceId,
            )
            // prepare reports how many members registered, the entries left for the sale graph,
            // and a halting or refusal status.
            val prepared = phase.prepare(entries, drainedAt)
            // A halting status ends the cycle here. Registrations already done still count as
            // progress and carry the status, so drainAll stops; with no registrations the cycle is
            // a plain rejection.
            prepared.haltedStatus?.let { httpStatus ->
                return if (prepared.registered > 0) {
                    DrainCycleResult.Progressed(prepared.registered, 0, haltedStatus = httpStatus)
                } else {
                    DrainCycleResult.Rejected(httpStatus)
                }
            }
            // When registration used up every entry, the cycle is progress for the registrations,
            // or a rejection with the phase's refusal status if nothing registered.
            if (prepared.entries.isEmpty()) {
                return if (prepared.registered > 0) {
                    DrainCycleResult.Progressed(prepared.registered, 0)
                } else {
                    DrainCycleResult.Rejected(prepared.refusalStatus)
                }
            }
            // The graph result is merged with the registration count. For example, 3 registrations
            // and a graph result of Progressed(5, 1) give Progressed(8, 1).
            return when (val result = drainGraphEntries(prepared.entries, drainedAt)) {
                is DrainCycleResult.Progressed -> result.copy(drained = result.drained + prepared.registered)
                is DrainCycleResult.Rejected ->
                    if (prepared.registered == 0) {
                        result
                    } else {
                        // Registrations already made keep the cycle in Progressed. A whole-pass
                        // status becomes haltedStatus so drainAll still stops, and any other graph
                        // refusal status is dropped.
                        DrainCycleResult.Progressed(
                            prepared.registered,
                            0,
                            haltedStatus = result.httpStatus.takeIf { it in RETRY_WHOLE_PASS_STATUSES },
                        )
                    }
                // Idle turns into progress for the registrations alone.
                DrainCycleResult.Idle -> DrainCycleResult.Progressed(prepared.registered, 0)
            }
        }
        return drainGraphEntries(entries, drainedAt)
    }

    // One claimed batch entering the sale graph.
    private suspend fun drainGraphEntries(entries: List<OutboxEntry>, drainedAt: String): DrainCycleResult {
        // Loyalty points are loaded first because, in create-only mode, their customer ids widen
        // the customer set below.
        val hydratedLoyalty = loyaltyPoints?.let { scopedLoyalty ->
            entries.idsFor("LoyaltyProgramPoint").mapNotNull { loyaltyId -> scopedLoyalty.getById(loyaltyId) }
        } ?: emptyList()
        // This is a set, so a customer named both by its own claim and by a loyalty point is
        // loaded once.
        val customerIds = entries.idsFor("Customer").toMutableSet()
        if (createOnlyMemberRegistration) {
            // Points that carry the all-zero customer id add no customer.
            customerIds += hydratedLoyalty.map(LoyaltyProgramPoint::customerId).filter { it != EMPTY_ID }
        }
        // Each id list comes from idsFor, which drops duplicates and unparsable ids. mapNotNull
        // drops rows the store no longer has, and a store passed as null yields an empty list for
        // its entities.
        val rows =
            SaleGraphRows(
                salesTills = entries.idsFor("SalesTill").mapNotNull(tills::getById),
                tickets = entries.idsFor("Ticket").mapNotNull(sales::ticket),
                lineItems = entries.idsFor("LineItem").mapNotNull(sales::lineItem),
                payments = entries.idsFor("Payment").mapNotNull(sales::payment),
                receipts = entries.idsFor("Receipt").mapNotNull(sales::receipt),
                returnedReceipts = entries.idsFor("ReturnedReceipt").mapNotNull(returns::getById),
                customers =
                    customers?.let { scopedCustomers ->
                        customerIds.mapNotNull(
                            scopedCustomers::getById,
                        )
                    } ?: emptyList(),
                loyaltyPoints = hydratedLoyalty,
                tillStockMovements =
                    tillStock?.let { stock ->
                        entries.idsFor("TillStockMovement").mapNotNull { movementId -> stock.movementById(movementId) }
                    } ?: emptyList(),
                tillStockTransfers =
                    tillStock?.let { stock ->
                        entries.idsFor("TillStockTransfer").mapNotNull { transferId -> stock.transferById(transferId) }
                    } ?: emptyList(),
                couponUsages =
                    redemptions?.let { scopedRedemptions ->
                        entries.idsFor("CouponUsage").mapNotNull { usageId -> scopedRedemptions.couponUsageById(usageId) }
                    } ?: emptyList(),
                promotionRedemptions =
                    redemptions?.let { scopedRedemptions ->
                        entries.idsFor("PromotionRedemption").mapNotNull { redemptionId ->
                            scopedRedemptions.promotionRedemptionById(redemptionId)
                        }
                    } ?: emptyList(),
                upsellEvents =
                    upsellEvents?.let { scopedEvents ->
                        entries.idsFor("UpsellEvent").mapNotNull { eventId -> scopedEvents.byId(eventId) }
                    } ?: emptyList(),
                paymentAuditLogs = entries.idsFor("PaymentAuditLog").mapNotNull(sales::paymentAuditLog),
            )
        // This happens when every claim's row is missing or belongs to a store that was passed as
        // null.
        if (rows.size == 0) {
            // Nothing hydrated: prune exactly the claims that were read.
            outbox.pruneUnsent(entries.map(OutboxEntry::id))
            // Nothing was drained, and the second count is every pruned claim.
            return DrainCycleResult.Progressed(0, entries.size)
        }

        // The create-only member mode applies to every encoded slice.
        suspend fun ship(slice: SaleGraphRows) = transport.drain(slice.encode(deviceId, createOnlyMemberRegistration))
        // The whole batch is tried first, and splitting happens only after a refusal.
        val batchOutcome = ship(rows)
        if (batchOutcome.accepted) {
            // Claims that were encoded are acknowledged; claims the batch could not
            // hydrate are pruned. Matching is by (entity, lowercase id).
            val encodedClaims = rows.entityIds().map { id -> id.entity to id.id }.toSet()
            // Entries are matched on (entity, lowercase id) pairs. An entry whose id text is upper
            // case still matches the row encoded from the store, because UUID text is lower case.
            val (encoded, prefixDeferred) =
                entries.partition { it.entity to it.entityId.lowercase(Locale.ROOT) in encodedClaims }
            // prefixDeferred holds the claims with no encoded row, such as a row missing from its
            // store. These are pruned after the encoded claims are acknowledged and marked.
            outbox.acknowledgeAccepted(encoded.map(OutboxEntry::id))
            markDrained(rows, drainedAt)
            outbox.pruneUnsent(prefixDeferred.map(OutboxEntry::id))
            // drained counts encoded rows. It need not equal the number of acknowledged claims:
            // customers pulled in by loyalty points have no claim, and one row can have several
            // claims.
            return DrainCycleResult.Progressed(rows.size, prefixDeferred.size)
        }
        // A closed-till refund conflict naming a ReturnedReceipt of this batch is
        // resolved by dropping that receipt's outbox entries.
        val conflict = batchOutcome.conflict
        // Only this conflict kind with a non-blank receipt number is resolved here. Every other
        // refusal falls through to splitting.
        if (
            conflict?.error == CLOSED_TILL_REFUND_ERROR &&
            conflict.returnedReceiptNo.isNotBlank()
        ) {
            // The receipt number is mapped back to an id; if the number is unknown, the resolution
            // is skipped.
            val receiptId = returns.idByNo(conflict.returnedReceiptNo)
            if (receiptId != null) {
                // The id must belong to a claim in this batch. The id text is compared without
                // regard to case.
                val entry =
                    entries.firstOrNull { it.entity == "ReturnedReceipt" && it.entityId.equals(receiptId.toString(), ignoreCase = true) }
                if (entry != null) {
                    // Only the receipt's entries are removed. The rest of the page stays in the
                    // outbox, so drainAll re-reads it and ships it without the receipt.
                    outbox.deleteForEntity("ReturnedReceipt", receiptId.toString())
                    // A Progressed result with resolvedConflict set keeps drainAll's cursor in
                    // place. The count of 1 stands for the dropped receipt.
                    return DrainCycleResult.Progressed(
                        0,
                        1,
                        resolvedConflict =
                            ResolvedDrainConflict(batchOutcome.httpStatus, conflict.error, conflict.returnedReceiptNo),
                    )
                }
            }
        }
        // Retry by till and sale only when the batch spans more than one of them;
        // a pass-stopping status is recorded on the whole batch.
        val tillGroups = rows.groupedByTill()
        // tillGroups is never empty here: rows.size is above 0, and every row type lands either in
        // the shared slice or in a till slice. So single() runs only with exactly one group. One
        // till with two tickets is still splittable.
        val splittable = tillGroups.size > 1 || tillGroups.single().groupedBySale().size > 1
        // An unsplittable batch would be shipped again unchanged, so it is recorded as a failed
        // attempt instead.
        if (getStopsPass(batchOutcome) || !splittable) {
            // The attempt is recorded on every claim read, including claims whose rows were not
            // loaded.
            outbox.recordAttempt(entries.map(OutboxEntry::id), batchOutcome.describe(), drainedAt)
            return DrainCycleResult.Rejected(batchOutcome.httpStatus)
        }
        return drainGroups(entries, rows, tillGroups, batchOutcome, drainedAt)
    }

    // Ships each till group on its own; a failed group spanning several sales is
    // retried one sale at a time, with its tills acknowledged once every sale went through.
    private suspend fun drainGroups(
        entries: List<OutboxEntry>,
        hydrated: SaleGraphRows,
        groups: List<SaleGraphRows>,
        batchOutcome: DrainOutcome,
        drainedAt: String,
    ): DrainCycleResult {
        // Encodes slices the same way drainGraphEntries does, so they carry the create-only
        // setting too.
        suspend fun ship(slice: SaleGraphRows) = transport.drain(slice.encode(deviceId, createOnlyMemberRegistration))
        // Several outbox entries can share one key. Grouping keeps all of them, so each one gets
        // settled.
        val claimsByKey =
            entries
                .groupBy { OutboxClaimKey(it.entity, it.entityId.lowercase(Locale.ROOT)) }
        // Maps a slice back to the ids of every outbox entry whose key the slice encodes. Keys
        // with no entry add nothing.
        fun claimsFor(slice: SaleGraphRows): List<Long> =
            slice.entityIds().flatMap { id -> claimsByKey[id].orEmpty().map(OutboxEntry::id) }

        // Distinct keys drained across all groups and sale slices; its size becomes the drained
        // count.
        val drainedIds = mutableSetOf<OutboxClaimKey>()
        // Set when a pass-stopping status ends the loop early.
        var haltOutcome: DrainOutcome? = null
        groups@ for (group in groups) {
            // With a single group, that group holds every row of the batch, so the batch's refusal
            // is reused instead of shipping the same rows again.
            val outcome = if (groups.size > 1) ship(group) else batchOutcome
            // An accepted group is acknowledged, marked drained and counted as a whole.
            if (outcome.accepted) {
                outbox.acknowledgeAccepted(claimsFor(group))
                markDrained(group, drainedAt)
                drainedIds += group.entityIds()
                continue
            }
            // A pass-stopping refusal records the attempt for this group. Later groups are neither
            // shipped nor recorded in this cycle.
            if (getStopsPass(outcome)) {
                outbox.recordAttempt(claimsFor(group), outcome.describe(), drainedAt)
                haltOutcome = outcome
                break@groups
            }
            // A refused group is split by sale. groupedBySale returns the group itself when
            // splitting yields at most one slice.
            val subGroups = group.groupedBySale()
            if (subGroups.size > 1) {
                // The group's tills are settled after the loop, because every sale slice ships its
                // tills again.
                val tillsOnly = SaleGraphRows(salesTills = group.salesTills)
                // Till claims are left out of each slice's own acknowledgement or attempt.
                val tillClaims = claimsFor(tillsOnly).toSet()
                var failure: DrainOutcome? = null
                for (slice in subGroups) {
                    val sliceOutcome = ship(slice)
                    val sliceClaims = claimsFor(slice).filter { it !in tillClaims }
                    if (sliceOutcome.accepted) {
                        // Tills are stripped before marking, so a till is not marked drained while
                        // another slice for it may still fail.
                        val withoutTills = slice.copy(salesTills = emptyList())
                        outbox.acknowledgeAccepted(sliceClaims)
                        markDrained(withoutTills, drainedAt)
                        drainedIds += withoutTills.entityIds()
                    } else {
                        outbox.recordAttempt(sliceClaims, sliceOutcome.describe(), drainedAt)
                        // A pass-stopping status breaks out of both loops. This group's tills are
                        // then neither acknowledged nor recorded in this cycle.
                        if (getStopsPass(sliceOutcome)) {
                            haltOutcome = sliceOutcome
                            break@groups
                        }
                        // Only a failed slice that carried till rows holds the tills back. A
                        // failed slice without tills, such as the independent slice, does not.
                        if (slice.salesTills.isNotEmpty()) {
                            failure = sliceOutcome
                        }
                    }
                }
                // Example: a till has sales A and B, and only B fails while B's slice carries the
                // till. The till claims then get B's failure; if both sales pass, the till is
                // acknowledged.
                if (tillsOnly.size != 0) {
                    if (failure == null) {
                        outbox.acknowledgeAccepted(tillClaims.toList())
                        markDrained(tillsOnly, drainedAt)
                        drainedIds += tillsOnly.entityIds()
                    } else {
                        outbox.recordAttempt(tillClaims.toList(), failure.describe(), drainedAt)
                    }
                }
            } else {
                // A group with a single sale cannot be split further, so its claims get the
                // attempt.
                outbox.recordAttempt(claimsFor(group), outcome.describe(), drainedAt)
            }
        }
        // This counts distinct keys, not outbox entries, so two entries for one ticket count once.
        val drained = drainedIds.size
        // Claims the hydrated rows left unencoded are pruned.
        val hydratedIds = hydrated.entityIds()
        // Only claims with no loaded row at all are pruned. Claims whose rows were loaded are left
        // to the acknowledgements and attempts above.
        val unresolved =
            entries
                .filter { OutboxClaimKey(it.entity, it.entityId.lowercase(Locale.ROOT)) !in hydratedIds }
                .map(OutboxEntry::id)
        // This pruneUnsent call also takes drainedAt, unlike the call in drainGraphEntries.
        outbox.pruneUnsent(unresolved, drainedAt)
        // Any drained row makes the cycle Progressed. It carries the halt status when one stopped
        // the loop, so drainAll ends its pass.
        if (drained > 0) {
            return DrainCycleResult.Progressed(drained, unresolved.size, haltedStatus = haltOutcome?.httpStatus)
        }
        // With nothing drained, the halt status takes precedence over the original batch status.
        return if (haltOutcome != null) {
            DrainCycleResult.Rejected(haltOutcome.httpStatus)
        } else {
            DrainCycleResult.Rejected(batchOutcome.httpStatus)
        }
    }

    /**
     * Marks till and stock rows drained in their own stores. All other row types are settled only
     * by outbox acknowledgement.
     */
    private fun markDrained(
        rows: SaleGraphRows,
        drainedAt: String,
    ) {
        tills.markDrained(rows.salesTills.map(SalesTill::salesTillId), drainedAt)
        // Stock rows are marked only when a stock store was supplied.
        tillStock?.markMovementsDrained(rows.tillStockMovements.map(TillStockMovement::tillStockMovementId), drainedAt)
        tillStock?.markTransfersDrained(rows.tillStockTransfers.map(TillStockTransfer::tillStockTransferId), drainedAt)
    }

    // Keeps claiming and draining until the outbox empties up to the starting frontier,
    // or a pass-stopping refusal ends the walk. Returns the number of drained rows.
    suspend fun drainAll(
        batchSize: Long = DEFAULT_BATCH_SIZE,
        drainedAt: String,
    ): Int {
        // The check runs before the gate and before any outbox read.
        require(batchSize > 0) { "Drain batch size must be positive" }
        // A refusing gate drains nothing and returns 0 without taking the mutex.
        if (beforeSales?.invoke() == false) return 0
        // The pass walks up to the last claim present at its start; later claims wait
        // for the next pass. The mutex is released between cycles.
        val lastId = outbox.lastClaimFor(ENTITIES)
        // cursor starts at 0 and only ever moves to the id of the last entry in a settled page.
        var cursor = 0L
        var total = 0
        // If lastId is 0 the loop never runs. Example: with lastId 120 and pages ending at ids 50,
        // 100 and 120, the pass takes three cycles and then exits.
        while (cursor < lastId) {
            when (
                val cycle =
                    drainMutex.withLock {
                        // Reading a page and settling it share one lock hold. The mutex is free
                        // between pages, so drainOnce calls can interleave.
                        val pageEntries = outbox.takePageFor(ENTITIES, cursor, lastId, batchSize)
                        // An empty page ends the pass through Idle, even while cursor is still
                        // below lastId.
                        if (pageEntries.isEmpty()) {
                            DrainCycleResult.Idle
                        } else {
                            drainOnceUnlocked(pageEntries, drainedAt).also { result ->
                                // A resolved conflict revisits the same page; otherwise the
                                // cursor moves past this page.
                                val resolvedApplyGap = (result as? DrainCycleResult.Progressed)?.resolvedConflict != null
                                // Every other result, rejections included, moves the cursor past
                                // the page. A rejected page is therefore not retried within this
                                // pass.
                                if (!resolvedApplyGap) {
                                    cursor = pageEntries.last().id
                                }
                            }
                        }
                    }
            ) {
                is DrainCycleResult.Progressed -> {
                    // Only Progressed adds to the total, and registrations from create-only mode
                    // count here too.
                    total += cycle.drained
                    // haltedStatus marks a pass-stopping refusal inside a cycle that still made
                    // progress. The pass ends with what it drained so far.
                    if (cycle.haltedStatus != null) return total
                }
                DrainCycleResult.Idle -> return total
                is DrainCycleResult.Rejected -> {
                    // Whole-pass statuses end the walk.
                    if (cycle.httpStatus in RETRY_WHOLE_PASS_STATUSES) return total
                }
            }
        }
        // Reached once cursor is no longer below lastId.
        return total
    }

    /**
     * Rows loaded for one batch or slice, with one list per entity in ENTITIES. Copies and slices
     * of it are what gets encoded, acknowledged and marked drained.
     */
    private data class SaleGraphRows(
        val salesTills: List<SalesTill> = emptyList(),
        val tickets: List<Ticket> = emptyList(),
        val lineItems: List<LineItem> = emptyList(),
        val payments: List<Payment> = emptyList(),
        val receipts: List<Receipt> = emptyList(),
        val returnedReceipts: List<ReturnedReceipt> = emptyList(),
        val customers: List<Customer> = emptyList(),
        val loyaltyPoints: List<LoyaltyProgramPoint> = emptyList(),
        val tillStockMovements: List<TillStockMovement> = emptyList(),
        val tillStockTransfers: List<TillStockTransfer> = emptyList(),
        val couponUsages: List<CouponUsage> = emptyList(),
        val promotionRedemptions: List<PromotionRedemption> = emptyList(),
        val upsellEvents: List<UpsellEvent> = emptyList(),
        val paymentAuditLogs: List<PaymentAuditLog> = emptyList(),
    ) {
        /**
         * Total row count across all fourteen lists. A value of 0 means there is nothing to ship.
         */
        val size: Int
            get() =
                salesTills.size + tickets.size + lineItems.size + payments.size +
                    receipts.size + returnedReceipts.size + customers.size + loyaltyPoints.size +
                    tillStockMovements.size + tillStockTransfers.size +
                    couponUsages.size + promotionRedemptions.size + upsellEvents.size +
                    paymentAuditLogs.size

        // In create-only member mode the batch also names, as customer snapshots,
        // every customer id the customers and loyalty points reference.
        fun encode(
            deviceId: UUID,
            createOnlyMember: Boolean = false,
        ): ByteArray {
            // Customer ids and non-empty loyalty customer ids are merged without duplicates. For
            // example, customer C, a point for C and a point with the all-zero customer yield [C].
            val snapshots =
                if (createOnlyMember) {
                    (customers.map(Customer::customerId) + loyaltyPoints.map(LoyaltyProgramPoint::customerId).filter { it != EMPTY_ID }).distinct()
                } else {
                    emptyList()
                }
            return encodeTerminalSyncBatch(
                deviceId,
                salesTills = salesTills,
                tickets = tickets,
                lineItems = lineItems,
                payments = payments,
                receipts = receipts,
                returnedReceipts = returnedReceipts,
                customers = customers,
                loyaltyPoints = loyaltyPoints,
                tillStockMovements = tillStockMovements,
                tillStockTransfers = tillStockTransfers,
                couponUsages = couponUsages,
                promotionRedemptions = promotionRedemptions,
                upsellEvents = upsellEvents,
                paymentAuditLogs = paymentAuditLogs,
                customerSnapshots = snapshots,
            )
        }

        // Splits the rows into one slice per sale, plus a slice of ticket-less rows
        // and a slice of tills with their stock movements. Returns this unsplit when
        // at most one non-empty slice results.
        fun groupedBySale(): List<SaleGraphRows> {
            // A null id and the all-zero UUID both count as no ticket.
            fun nonEmptyOrNull(id: UUID?): UUID? = id?.takeIf { it != EMPTY_ID }

            // Audit logs reach a ticket only through their payment. A log whose payment is not
            // among these rows gets no ticket and goes to the independent slice.
            val ticketByPayment = payments.associate { it.paymentId to it.ticketId }
            // Distinct tickets named by any row, in first-seen order. Each one becomes a sale
            // slice.
            val ticketIds =
                buildSet<UUID?> {
                    tickets.forEach { add(it.ticketId) }
                    lineItems.forEach { add(it.ticketId) }
                    payments.forEach { add(it.ticketId) }
                    receipts.forEach { add(it.ticketId) }
                    returnedReceipts.forEach { add(it.ticketId) }
                    couponUsages.forEach { add(it.ticketId) }
                    promotionRedemptions.forEach { add(it.ticketId) }
                    upsellEvents.forEach { add(it.ticketId) }
                    loyaltyPoints.forEach { add(it.ticketId) }
                    paymentAuditLogs.forEach { add(ticketByPayment[it.paymentId]) }
                }.mapNotNull(::nonEmptyOrNull)
            // Each sale slice takes the rows with its ticket id, the tills those rows reference,
            // and the customers named by its tickets, receipts and loyalty points.
            val saleGraphs =
                ticketIds.map { ticketId ->
                    val ticketTickets = tickets.filter { it.ticketId == ticketId }
                    val ticketReceipts = receipts.filter { it.ticketId == ticketId }
                    val ticketLineItems = lineItems.filter { it.ticketId == ticketId }
                    val ticketPayments = payments.filter { it.ticketId == ticketId }
                    val ticketReturns = returnedReceipts.filter { it.ticketId == ticketId }
                    val ticketCoupons = couponUsages.filter { it.ticketId == ticketId }
                    val ticketUpsells = upsellEvents.filter { it.ticketId == ticketId }
                    val ticketLoyalty = loyaltyPoints.filter { it.ticketId == ticketId }
                    // A sale slice carries every till its rows reference, so one till can appear
                    // in several sale slices.
                    val tillIds =
                        buildSet {
                            ticketTickets.forEach { add(it.tillId) }
                            ticketLineItems.forEach { add(it.salesTillId) }
                            ticketPayments.forEach { add(it.salesTillId) }
                            ticketReceipts.forEach { add(it.tillId) }
                            ticketReturns.forEach { add(it.returnedTillId) }
                            ticketCoupons.forEach { add(it.tillId) }
                            ticketUpsells.forEach { add(it.tillId) }
                        }
                    val ticketCustomerIds =
                        ticketTickets.map(Ticket::customerId) +
                            ticketReceipts.map(Receipt::customerId) +
                            ticketLoyalty.map(LoyaltyProgramPoint::customerId)
                    SaleGraphRows(
                        salesTills = salesTills.filter { it.salesTillId in tillIds },
                        tickets = ticketTickets,
                        lineItems = ticketLineItems,
                        payments = ticketPayments,
                        receipts = ticketReceipts,
                        returnedReceipts = ticketReturns,
                        customers = customers.filter { it.customerId in ticketCustomerIds },
                        loyaltyPoints = ticketLoyalty,
                        couponUsages = ticketCoupons,
                        promotionRedemptions = promotionRedemptions.filter { it.ticketId == ticketId },
                        upsellEvents = ticketUpsells,
                        paymentAuditLogs = paymentAuditLogs.filter { ticketByPayment[it.paymentId] == ticketId },
                    )
                }
            // Keys of everything the sale slices carry, used to decide which customers are
            // independent.
            val saleGraphClaims = saleGraphs.flatMap(SaleGraphRows::entityIds).toSet()
            // Loyalty points without a ticket go only to the independent slice.
            val independentLoyalty = loyaltyPoints.filter { nonEmptyOrNull(it.ticketId) == null }
            val independentCustomers =
                customers.filter { customer ->
                    val claim = OutboxClaimKey("Customer", customer.customerId.toString().lowercase(Locale.ROOT))
                    // A customer is independent when no sale slice carries it or a ticket-less
                    // point names it. It can therefore appear both in a sale slice and in the
                    // independent slice.
                    claim !in saleGraphClaims ||
                        independentLoyalty.any { it.customerId == customer.customerId }
                }
            val independentCouponUsages = couponUsages.filter { nonEmptyOrNull(it.ticketId) == null }
            val independentPromotionRedemptions = promotionRedemptions.filter { nonEmptyOrNull(it.ticketId) == null }
            val independentUpsells = upsellEvents.filter { nonEmptyOrNull(it.ticketId) == null }
            val independentAuditLogs =
                paymentAuditLogs.filter { nonEmptyOrNull(ticketByPayment[it.paymentId]) == null }
            // Holds ticket-less coupon usages, promotions, upsells and audit logs, every stock
            // transfer, and the customers chosen above.
            val independent =
                SaleGraphRows(
                    customers = independentCustomers,
                    loyaltyPoints = independentLoyalty,
                    tillStockTransfers = tillStockTransfers,
                    couponUsages = independentCouponUsages,
                    promotionRedemptions = independentPromotionRedemptions,
                    upsellEvents = independentUpsells,
                    paymentAuditLogs = independentAuditLogs,
                )
            // A till already carried by a sale slice stays there unless stock
            // movements need it in the movement slice.
            val movementTills =
                salesTills.filter { till ->
                    tillStockMovements.isNotEmpty() || saleGraphs.none { till in it.salesTills }
                }
            // When any stock movement exists, every till joins this slice even if sale slices
            // carry it too. Otherwise only tills that no sale slice carries land here.
            val movementStandalone =
                SaleGraphRows(
                    salesTills = movementTills,
                    tillStockMovements = tillStockMovements,
                )
            // Empty slices are dropped, and the order is independent, then movements, then one
            // slice per sale.
            val slices = (listOf(independent, movementStandalone) + saleGraphs).filter { it.size > 0 }
            // With at most one slice left, splitting changes nothing, so the caller gets these
            // rows back whole.
            return if (slices.size <= 1) listOf(this) else slices
        }

        /**
         * Outbox keys for every row, in the same lowercase form that OutboxEntry ids are turned
         * into before matching. Entity names match ENTITIES.
         */
        fun entityIds(): Set<OutboxClaimKey> =
            buildSet {
                fun add(
                    entity: String,
                    ids: List<UUID>,
                ) {
                    ids.forEach { add(OutboxClaimKey(entity, it.toString().lowercase(Locale.ROOT))) }
                }
                add("SalesTill", salesTills.map(SalesTill::salesTillId))
                add("Ticket", tickets.map(Ticket::ticketId))
                add("LineItem", lineItems.map(LineItem::lineItemId))
                add("Payment", payments.map(Payment::paymentId))
                add("Receipt", receipts.map(Receipt::receiptId))
                add("ReturnedReceipt", returnedReceipts.map(ReturnedReceipt::returnedReceiptId))
                add("Customer", customers.map(Customer::customerId))
                add("LoyaltyProgramPoint", loyaltyPoints.map(LoyaltyProgramPoint::loyaltyProgramPointId))
                add("TillStockMovement", tillStockMovements.map(TillStockMovement::tillStockMovementId))
                add("TillStockTransfer", tillStockTransfers.map(TillStockTransfer::tillStockTransferId))
                add("CouponUsage", couponUsages.map(CouponUsage::couponUsageId))
                add("PromotionRedemption", promotionRedemptions.map(PromotionRedemption::promotionRedemptionId))
                add("UpsellEvent", upsellEvents.map(UpsellEvent::upsellEventId))
                add("PaymentAuditLog", paymentAuditLogs.map(PaymentAuditLog::paymentAuditLogId))
            }

        // Splits the rows into one slice per till, plus one slice of the rows that
        // carry no till (customers, loyalty points, transfers, promotions, audit logs).
        fun groupedByTill(): List<SaleGraphRows> {
            // Rows that carry no till id all go into one shared slice.
            val shared =
                SaleGraphRows(
                    customers = customers,
                    loyaltyPoints = loyaltyPoints,
                    tillStockTransfers = tillStockTransfers,
                    promotionRedemptions = promotionRedemptions,
                    paymentAuditLogs = paymentAuditLogs,
                )
            // Every till id any row references, in first-seen order, including tills whose
            // SalesTill row was not loaded.
            val tillIds =
                buildSet {
                    addAll(salesTills.map(SalesTill::salesTillId))
                    addAll(tickets.map(Ticket::tillId))
                    addAll(lineItems.map(LineItem::salesTillId))
                    addAll(payments.map(Payment::salesTillId))
                    addAll(receipts.map(Receipt::tillId))
                    addAll(returnedReceipts.map(ReturnedReceipt::returnedTillId))
                    addAll(couponUsages.map(CouponUsage::tillId))
                    addAll(upsellEvents.map(UpsellEvent::tillId))
                    addAll(tillStockMovements.map(TillStockMovement::salesTillId))
                }
            // The shared slice comes first. After empty slices are filtered out, at least one
            // slice remains whenever these rows are non-empty.
            return buildList {
                add(shared)
                tillIds.forEach { id ->
                    add(
                        SaleGraphRows(
                            salesTills = salesTills.filter { it.salesTillId == id },
                            tickets = tickets.filter { it.tillId == id },
                            lineItems = lineItems.filter { it.salesTillId == id },
                            payments = payments.filter { it.salesTillId == id },
                            receipts = receipts.filter { it.tillId == id },
                            returnedReceipts = returnedReceipts.filter { it.returnedTillId == id },
                            tillStockMovements = tillStockMovements.filter { it.salesTillId == id },
                            couponUsages = couponUsages.filter { it.tillId == id },
                            upsellEvents = upsellEvents.filter { it.tillId == id },
                        ),
                    )
                }
            }.filter { it.size > 0 }
        }
    }

    // Outbox identity: entity name plus lowercase id text.
    private data class OutboxClaimKey(
        val entity: String,
        val id: String,
    )

    companion object {
        /** Conflict error resolved by dropping the named ReturnedReceipt's outbox entries. */
        const val CLOSED_TILL_REFUND_ERROR = "closed_till_refund"

        /**
         * An accepted outcome never stops the pass, whatever its status.
         */
        private fun getStopsPass(outcome: DrainOutcome): Boolean = !outcome.accepted && outcome.httpStatus in RETRY_WHOLE_PASS_STATUSES

        // Statuses that stop the whole pass.
        private val RETRY_WHOLE_PASS_STATUSES = setOf(0, 401, 403, 429, 502, 503, 504)

        // The all-zero UUID stands for an absent id.
        private val EMPTY_ID = UUID(0L, 0L)

        /**
         * Used by drainOnce and drainAll when no batch size is given.
         */
        const val DEFAULT_BATCH_SIZE = 50L

        // Shared by all instances so only one drain runs at a time.
        private val drainMutex = Mutex()

        /**
         * Entity ids for one entity name, as UUIDs. Text that does not parse is skipped, and ids
         * that differ only in case parse to one UUID and are kept once.
         */
        private fun List<OutboxEntry>.idsFor(
            entity: String,
        ): List<UUID> =
            filter { it.entity == entity }
                .mapNotNull { runCatching { UUID.fromString(it.entityId) }.getOrNull() }
                .distinct()

        // Outbox entity types this coordinator claims.
        val ENTITIES =
            listOf(
                "SalesTill",
                "Ticket",
                "LineItem",
                "Payment",
                "Receipt",
                "ReturnedReceipt",
                "Customer",
                "LoyaltyProgramPoint",
                "TillStockMovement",
                "TillStockTransfer",
                "CouponUsage",
                "PromotionRedemption",
                "UpsellEvent",
                "PaymentAuditLog",
            )
    }
}
