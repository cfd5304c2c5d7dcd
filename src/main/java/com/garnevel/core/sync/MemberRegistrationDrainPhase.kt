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
import com.garnevel.core.model.SalesTillStatus
import com.garnevel.core.model.Ticket
import com.garnevel.core.wire.encodeTerminalSyncBatch
import java.util.UUID

/**
 * Member registration phase. Customer creations waiting in the outbox are delivered one member at a
 * time before the rest of the queue is batched. It owns:
 *
 * - grouping the member-registration outbox rows per member and acknowledging or recording each delivery;
 * - skipping registration rows whose customer cannot be resolved;
 * - withholding from the batch every entry naming a still-pending customer, together with the stock
 *   movements and non-open till rows of the tills those entries belong to.
 *
 * @param outbox the outbox of not-yet-acknowledged mutations.
 * @param sales read-only resolution of ticket, receipt, payment and line item references.
 * @param tills read-only resolution of a till row's status.
 * @param returns read-only resolution of returned receipt references.
 * @param customers resolves a registration row's id to the stored customer.
 * @param loyalty read-only resolution of loyalty point references.
 * @param redemptions read-only resolution of coupon usage and promotion redemption references.
 * @param upsells read-only resolution of upsell event references.
 * @param custody read-only resolution of till stock movement references.
 * @param transport delivers the registration body.
 * @param deviceId the terminal identity stamped on the registration body.
 */
internal class MemberRegistrationDrainPhase(
    private val outbox: MessageOutbox,
    private val sales: SalesStore,
    private val tills: TillStore,
    private val returns: ReturnedReceiptStore,
    private val customers: CustomerStore?,
    private val loyalty: LoyaltyProgramPointStore?,
    private val redemptions: RedemptionStore?,
    private val upsells: UpsellEventStore?,
    private val custody: TillStockStore?,
    private val transport: DrainTransport,
    private val deviceId: UUID,
) {
    /**
     * The entries that may still ship in the batch and the number of members registered.
     * [haltedStatus] is non-null only when a registration refusal with a halting status stopped the
     * upload; [refusalStatus] is the status of the last refused registration.
     */
    data class Prepared(
        val entries: List<OutboxEntry>,
        val registered: Int,
        val haltedStatus: Int? = null,
        val refusalStatus: Int = 409,
    )

    suspend fun prepare(entries: List<OutboxEntry>, at: String): Prepared {
        val customerCreates = entries.filter { it.entity == "Customer" && it.operation == "Create" }
        // One registration body per member, matching ids case-insensitively.
        val groups = customerCreates.groupBy { it.entityId.lowercase() }
        var registered = 0
        var refusalStatus = 409
        for (group in groups.values) {
            val memberId = uuid(group.first().entityId)
            // A group whose member cannot be resolved is recorded as a failed attempt and skipped.
            val customer = memberId?.let { customers?.getById(it) }
            // Besides a missing store or row, a stored customer whose id differs from the parsed
            // member id is refused too. Ids parse case-insensitively, so the group's first row
            // stands for all of them.
            if (customer == null || customer.customerId != memberId) {
                outbox.recordAttempt(
                    group.map { it.id },
                    "Member registration body missing or invalid; restore it before retrying",
                    at,
                )
                continue
            }
            // Only the customer and its declared creation travel in the body.
            val body = encodeTerminalSyncBatch(
                deviceId = deviceId,
                customers = listOf(customer),
                customerRegistrations = listOf(customer.customerId),
            )
            val outcome = transport.drain(body)
            if (outcome.accepted) {
                outbox.acknowledgeAccepted(group.map { it.id })
                registered++
            } else {
                // The refusal is recorded against every row of the member's group.
                refusalStatus = outcome.httpStatus
                // A non-halting refusal lets the loop move on to the next member. Only the last
                // such status survives in refusalStatus.
                outbox.recordAttempt(group.map { it.id }, outcome.describe(), at)
                // A halting status stops the whole upload.
                if (outcome.httpStatus in HALT_STATUSES) {
                    // Halting discards every remaining entry, and groups after this one are never
                    // attempted. Members already acknowledged keep their count.
                    return Prepared(emptyList(), registered, haltedStatus = outcome.httpStatus)
                }
            }
        }
        // Registration rows never ship in the batch; entries naming a still-pending customer are held,
        // and so are the stock movements and non-open till rows of the tills tied to such entries.
        val remaining = entries.filterNot { it.entity == "Customer" && it.operation == "Create" }
        // Re-read the customers still pending after the deliveries above.
        val pendingCustomers = outbox.pendingCustomerCreationIds().mapNotNull(::uuid).toSet()
        /**
         * With no customer pending, nothing is held and the sale walk is skipped.
         */
        if (pendingCustomers.isEmpty()) return Prepared(remaining, registered, refusalStatus = refusalStatus)
        val ticketsById = LinkedHashMap<UUID, Ticket?>()
        val referenceCache = LinkedHashMap<Pair<String, String>, References>()
        val pendingTills = LinkedHashSet<UUID>()
        // Walk the claimed sale entries page by page to collect the tills tied to pending customers.
        val claimLimit = outbox.lastClaimFor(SaleDrainCoordinator.ENTITIES)
        var cursor = 0L
        while (cursor < claimLimit) {
            val page = outbox.takePageFor(
                SaleDrainCoordinator.ENTITIES,
                afterId = cursor,
                throughId = claimLimit,
                limit = PAGE_SIZE,
            )
            // An empty page ends the walk even when the cursor is below claimLimit.
            if (page.isEmpty()) break
            page.forEach { entry ->
                if (referencesFor(entry, referenceCache, ticketsById).customers.any { it in pendingCustomers }) {
                    pendingTills.addAll(referencesFor(entry, referenceCache, ticketsById).tills)
                }
            }
            // Pages are read by ascending id after the cursor, so the last id of a page starts the
            // next one.
            cursor = page.last().id
        }
        /**
         * Registered rows were acknowledged above, and unregistered ones are recorded. In both
         * cases they are excluded here rather than shipped.
         */
        val kept = remaining.filterNot { entry ->
            val references = referencesFor(entry, referenceCache, ticketsById)
            references.customers.any { it in pendingCustomers } ||
                // Stock movements of a held till are held; the till row itself is held unless still open.
                (entry.entity == "TillStockMovement" &&
                    references.tills.any { it in pendingTills }) ||
                (entry.entity == "SalesTill" &&
                    references.tills.any { it in pendingTills } &&
                    tills.getById(uuid(entry.entityId) ?: return@filterNot true)?.status != SalesTillStatus.Open)
        }
        return Prepared(kept, registered, refusalStatus = refusalStatus)
    }

    /**
     * The customers and tills linked directly or through the ticket [ticketId]; tickets are cached in
     * [ticketsById].
     */
    private fun referencesOf(
        ticketsById: MutableMap<UUID, Ticket?>,
        ticketId: UUID?,
        customerId: UUID? = null,
        tillId: UUID? = null,
    ): References {
        val ticket = ticketId?.let { id -> ticketsById.getOrPut(id) { sales.ticket(id) } }
        return References(
            customers = setOfNotNull(customerId, ticket?.customerId),
            tills = setOfNotNull(tillId, ticket?.tillId),
        )
    }

    private fun referencesFor(
        entry: OutboxEntry,
        cache: MutableMap<Pair<String, String>, References>,
        ticketsById: MutableMap<UUID, Ticket?>,
    ): References = cache.getOrPut(entry.entity to entry.entityId.lowercase()) {
        // An unparseable id links to nothing, so the entry is never held through references.
        val entityId = uuid(entry.entityId) ?: return@getOrPut References()
        when (entry.entity) {
            "Customer" -> References(customers = setOf(entityId))
            "SalesTill" -> References(tills = setOf(entityId))
            "LineItem" -> sales.lineItem(entityId)?.let {
                // Line items and payments link to a customer only through their ticket.
                referencesOf(ticketsById, it.ticketId, tillId = it.salesTillId)
            }
            "Payment" -> sales.payment(entityId)?.let {
                referencesOf(ticketsById, it.ticketId, tillId = it.salesTillId)
            }
            "PaymentAuditLog" -> sales.paymentAuditLog(entityId)?.let { log ->
                sales.payment(log.paymentId)?.let { payment ->
                    referencesOf(ticketsById, payment.ticketId, tillId = payment.salesTillId)
                }
            }
            "Receipt" -> sales.receipt(entityId)?.let {
                referencesOf(ticketsById, it.ticketId, customerId = it.customerId, tillId = it.tillId)
            }
            "Ticket" -> referencesOf(ticketsById, entityId)
            "ReturnedReceipt" -> returns.getById(entityId)?.let {
                referencesOf(ticketsById, it.ticketId, customerId = it.customerId, tillId = it.returnedTillId)
            }
            "LoyaltyProgramPoint" -> loyalty?.getById(entityId)?.let {
                referencesOf(ticketsById, it.ticketId, customerId = it.customerId)
            }
            "PromotionRedemption" -> redemptions?.promotionRedemptionById(entityId)?.let {
                referencesOf(ticketsById, it.ticketId, customerId = it.customerId)
            }
            "CouponUsage" -> redemptions?.couponUsageById(entityId)?.let {
                referencesOf(ticketsById, it.ticketId, customerId = it.customerId, tillId = it.tillId)
            }
            "UpsellEvent" -> upsells?.byId(entityId)?.let {
                referencesOf(ticketsById, it.ticketId, customerId = it.customerId, tillId = it.tillId)
            }
            // A movement links only to its own till.
            "TillStockMovement" -> custody?.movementById(entityId)?.let {
                // A movement names no customer, so it is held only through a till collected in
                // pendingTills.
                References(tills = setOf(it.salesTillId))
            }
            else -> null
        } ?: References()
    }

    /**
     * Empty sets mean the entry ties to no customer or till and is never held on their account.
     */
    private data class References(
        val customers: Set<UUID> = emptySet(),
        val tills: Set<UUID> = emptySet(),
    )

    private companion object {
        // Page size for walking the claimed sale entries.
        const val PAGE_SIZE = 50L

        // Registration refusal statuses that halt the whole upload.
        val HALT_STATUSES = setOf(0, 401, 403, 429, 502, 503, 504)

        /**
         * A malformed id and UUID(0, 0) both become null, so such rows count as an unresolvable
         * member or link to nothing.
         */
        fun uuid(value: String): UUID? = runCatching { UUID.fromString(value) }.getOrNull()
            ?.takeUnless { it == UUID(0, 0) }
    }
}
