package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.CustomerMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.Customer
import com.garnevel.core.wire.JsonCodec
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Mirror table `Customer`. The whole DTO is stored as a JSON blob (`customerJson`) next to a
 * few projected columns used for lookups.
 *
 * Loyalty writebacks use [updateLoyaltyBalance].
 */
class CustomerStore(private val db: GarneVelDatabase) {

    private val q: CustomerMirrorQueries = db.customerMirrorQueries

    data class Registration(
        val customer: Customer,
        val created: Boolean,
    )

    /**
     * Create or reuse a walk-in customer and enqueue one Create command in the same transaction.
     *
     * Telephone identifies the customer. If it already exists, the local row is returned without
     * outbox work. A supplied customer ID that already exists is rejected.
     */
    fun register(
        candidate: Customer,
        outbox: MessageOutbox,
        at: OffsetDateTime,
    ): Registration {
        /**
         * The outbox command must join this transaction. With a different database, the customer
         * row and its Create command could commit or roll back separately.
         */
        require(outbox.db === db) { "Registration and outbox must use the same terminal database" }
        val cleanName = candidate.name.trim()
        val cleanTelephone = candidate.telephone.trim()
        /**
         * Lengths count code points, so a character outside the Basic Multilingual Plane counts as
         * one, not two. An empty telephone key is rejected because byTelephone returns null for
         * it, so the customer could never be found again.
         */
        require(
            candidate.customerId != java.util.UUID(0, 0) &&
                cleanName.isNotEmpty() &&
                TelephoneKey.of(cleanTelephone).isNotEmpty() &&
                cleanName.codePointCount(0, cleanName.length) <= 255 &&
                cleanTelephone.codePointCount(0, cleanTelephone.length) <= 50,
        ) { "Enter a name up to 255 characters and a valid telephone up to 50 characters" }
        /**
         * Registrations on this database object run one at a time. This stops two callers from
         * both missing the telephone lookup and both inserting.
         */
        synchronized(db) {
            return db.transactionWithResult {
            // An existing telephone wins even when its customer ID differs from the candidate's,
            // and no Create is enqueued.
            byTelephone(cleanTelephone)?.let { return@transactionWithResult Registration(it, created = false) }
            // Throwing here rolls back the transaction, so nothing is written.
            require(getById(candidate.customerId) == null) { "Customer identity already exists" }

            // The walk-in profile carries only the identity fields below; everything else stays default.
            val customer = Customer(
                customerId = candidate.customerId,
                name = cleanName,
                telephone = cleanTelephone,
            )
            upsert(customer)
            // The command carries only the customer ID as text.
            val payload = customer.customerId.toString()
            outbox.enqueueForDrain("Customer", payload, "Customer", at, "Create")
            Registration(customer, created = true)
            }
        }
    }

    /**
     * Blank identity numbers are stored as SQL null rather than empty text.
     */
    fun upsert(c: Customer): QueryResult<Long> = q.upsertCustomer(
        customerId = c.customerId.toString(),
        customerJson = JsonCodec.encodeCustomer(c),
        name = c.name,
        telephone = c.telephone,
        tier = c.tier,
        membershipTier = c.membershipTier,
        icNumber = c.icNumber.takeIf { !it.isNullOrBlank() },
        nationalId = c.nationalId.takeIf { !it.isNullOrBlank() },
        passportNumber = c.passportNumber.takeIf { !it.isNullOrBlank() },
        no = c.no.takeIf { !it.isNullOrBlank() },
        isDiscontinued = if (c.isDiscontinued) 1L else 0L,
    )

    /**
     * Persist a loyalty balance / tier update. Mutates the local mirror only; nothing is enqueued
     * for the host. Caller decides the new tier + monetary fields.
     */
    fun updateLoyaltyBalance(c: Customer) {
        upsert(c)
    }

    /** Renames a mirrored customer; does nothing when the customer is absent. */
    fun rename(id: UUID, name: String) {
        val cur = getById(id) ?: return
        upsert(cur.copy(name = name))
    }

    fun getById(id: UUID): Customer? {
        val blob = q.selectCustomerById(id.toString()).executeAsOneOrNull() ?: return null
        return JsonCodec.decodeCustomer(blob)
    }

    /** Substring (LIKE) search over the mirror. */
    fun search(term: String, limit: Long = 20): List<Customer> {
        val t = term.trim()
        if (t.isEmpty()) return emptyList()
        // The term is inserted as is, so % and _ inside it act as LIKE wildcards.
        return q.searchCustomers(pattern = "%$t%", limit = limit).executeAsList()
            .map { JsonCodec.decodeCustomer(it) }
    }

    /** Exact-match [no] lookup; null when blank or on failure. */
    fun byMemberNo(no: String): Customer? {
        val t = no.trim()
        if (t.isEmpty()) return null
        return runCatching {
            q.selectCustomerByNo(t).executeAsOneOrNull()?.let { JsonCodec.decodeCustomer(it) }
        }.getOrNull()
    }

    /**
     * Patient substring search. Falls back to [search] when the dedicated query fails.
     */
    fun searchPatients(term: String, limit: Long = 20): List<Customer> {
        val t = term.trim()
        if (t.isEmpty()) return emptyList()
        return runCatching {
            q.searchPatients(pattern = "%$t%", limit = limit).executeAsList()
                .map { JsonCodec.decodeCustomer(it) }
        }.getOrElse { search(term, limit) }
    }

    fun byIcNumber(ic: String): Customer? {
        val t = ic.trim()
        if (t.isEmpty()) return null
        return runCatching {
            q.selectCustomerByIc(t).executeAsOneOrNull()?.let { JsonCodec.decodeCustomer(it) }
        }.getOrNull()
    }

    fun byTelephone(telephone: String): Customer? {
        val wanted = TelephoneKey.of(telephone)
        if (wanted.isEmpty()) return null
        // Every telephone is loaded and compared by TelephoneKey in memory, so the stored text
        // need not equal the query text. The first match wins.
        val row = q.selectTelephones().executeAsList()
            .firstOrNull { TelephoneKey.of(it.telephone) == wanted } ?: return null
        // A matching row whose id is not a valid UUID makes UUID.fromString throw.
        return getById(UUID.fromString(row.customerId))
    }

    fun count(): Long = q.countAll().executeAsOne()

    /**
     * Remove local customers that are absent from a successful authoritative snapshot.
     * Rows whose id is not a valid UUID are kept.
     */
    fun pruneMissing(keepIds: Collection<UUID>): Int {
        // An empty keep set deletes nothing, so an empty snapshot cannot clear the mirror.
        if (keepIds.isEmpty()) return 0
        val keep = keepIds.toHashSet()
        // A row counts as stale only when its id parses as a UUID that is not in the keep set.
        // Unparseable ids give false and are kept.
        val stale = q.selectAllIds().executeAsList().mapNotNull { value ->
            value.takeIf { runCatching { UUID.fromString(it) }.getOrNull()?.let { id -> id !in keep } == true }
        }
        if (stale.isEmpty()) return 0
        // All stale rows are deleted in one transaction, or none are.
        q.transaction { stale.forEach(q::deleteById) }
        return stale.size
    }
}
