/*
 * Exposes service package reads, eligibility, issuance and redemption, running each call on the
 * injected I/O dispatcher. Package and balance reads go to a store-backed port, while eligibility,
 * ticket issuance and redemption pass through a coordinator built over that same port. Wallet
 * history and ticket lookups query the stores directly, and conflictFor turns failed or stale
 * results into sync failures carrying the retry and reconcile callbacks.
 */
package com.garnevel.feature.service

import com.garnevel.core.data.CustomerPackageBalanceStore
import com.garnevel.core.data.PackageWalletEntryStore
import com.garnevel.core.data.ProductStore
import com.garnevel.core.data.ServicePackageStore
import com.garnevel.core.model.CustomerPackageBalance
import com.garnevel.core.model.PackageWalletEntry
import com.garnevel.core.model.ServicePackage
import com.garnevel.core.model.Ticket
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/** Adapts the stores to the service package port without owning UI state. */
class FullServicePackageAdapter(
    packages: ServicePackageStore,
    private val balances: CustomerPackageBalanceStore,
    private val ioDispatcher: CoroutineDispatcher,
    private val clock: () -> OffsetDateTime,
    newId: () -> UUID,
    private val onRetry: () -> Unit,
    private val onReconcile: () -> Unit,
    private val entries: PackageWalletEntryStore? = null,
    products: ProductStore? = null,
) : FullServicePackageActions {
    /**
     * The optional entry and product stores are passed through as given, so the port receives null
     * when they were omitted.
     */
    private val port = StoreServicePackagePort(packages, balances, entries, products)
    private val coordinator = ServicePackageCoordinator(port, newId)

    suspend fun activePackages(): List<ServicePackage> = withContext(ioDispatcher) { port.activePackages() }
    suspend fun balancesForCustomer(customerId: UUID): List<CustomerPackageBalance> =
        withContext(ioDispatcher) { port.balancesForCustomer(customerId) }
    /**
     * The clock is read inside the I/O context on every call, so each check uses the current time
     * rather than one captured at construction.
     */
    suspend fun eligible(customerId: UUID, serviceProductId: UUID): List<CustomerPackageBalance> =
        withContext(ioDispatcher) { coordinator.eligible(customerId, serviceProductId, clock()) }
    /**
     * Calls the port directly, skipping the coordinator used by issueFrom.
     */
    suspend fun issue(candidate: CustomerPackageBalance, ordinal: Int): CustomerPackageBalance =
        withContext(ioDispatcher) { port.issue(candidate, ordinal) }

    override suspend fun issueFrom(ticket: Ticket, receiptNo: String?, customerPhone: String?): PackageIssuanceResult =
        withContext(ioDispatcher) { coordinator.issueFrom(ticket, receiptNo, customerPhone) }

    override suspend fun redeem(request: PackageRedemptionRequest): PackageActionResult =
        withContext(ioDispatcher) { coordinator.redeem(request, clock()) }

    /**
     * Without an entry store, history is an empty list rather than null.
     */
    suspend fun history(balanceId: UUID): List<PackageWalletEntry> =
        withContext(ioDispatcher) { entries?.forBalance(balanceId).orEmpty() }

    suspend fun historyForCustomer(customerId: UUID): List<PackageWalletEntry> =
        withContext(ioDispatcher) { entries?.forCustomer(customerId).orEmpty() }

    suspend fun balanceById(balanceId: UUID): CustomerPackageBalance? =
        withContext(ioDispatcher) { balances.byId(balanceId) }

    /**
     * Loads every balance and filters in memory, so cost grows with the whole store, not the
     * ticket.
     */
    suspend fun soldOnTicket(ticketId: UUID): List<CustomerPackageBalance> =
        withContext(ioDispatcher) { balances.all().filter { it.ticketId == ticketId } }

    /**
     * A push failure without an error message falls back to the generic conflict code, and results
     * other than PushFailed and Stale yield null, meaning there is no failure to show.
     */
    fun conflictFor(result: PackageActionResult): ServiceSyncFailure? = when (result) {
        is PackageActionResult.PushFailed -> ServiceSyncFailure(result.error ?: "service_package_sync_conflict", onRetry, onReconcile)
        is PackageActionResult.Stale -> ServiceSyncFailure("service_package_stale", onRetry, onReconcile)
        else -> null
    }
}
