package com.garnevel.service.lite.di

import com.garnevel.core.data.CommissionRecordStore
import com.garnevel.core.data.CommissionRuleStore
import com.garnevel.core.data.CustomerPackageBalanceStore
import com.garnevel.core.data.CustomerStore
import com.garnevel.core.data.EmployeeStore
import com.garnevel.core.data.MessageOutbox
import com.garnevel.core.data.PackageWalletEntryStore
import com.garnevel.core.data.PostChargeProgressStep
import com.garnevel.core.data.PostChargeProgressStore
import com.garnevel.core.data.ProductStore
import com.garnevel.core.data.SalesStore
import com.garnevel.core.data.ServiceAppointmentStore
import com.garnevel.core.data.ServiceDefinitionStore
import com.garnevel.core.data.ServicePackageStore
import com.garnevel.core.data.StaffScheduleStore
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.AppointmentStatus
import com.garnevel.core.model.Customer
import com.garnevel.core.model.CustomerPackageBalance
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ServiceAppointment
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.Ticket
import com.garnevel.core.sync.DrainCycleResult
import com.garnevel.core.sync.DrainTransport
import com.garnevel.core.sync.ServiceDrainCoordinator
import com.garnevel.feature.service.AppointmentTransitionValidator
import com.garnevel.feature.service.FullCommissionAdapter
import com.garnevel.feature.service.FullPostChargeProgressAdapter
import com.garnevel.feature.service.FullPostChargeWorkflow
import com.garnevel.feature.service.FullServiceAppointmentAdapter
import com.garnevel.feature.service.FullServicePackageAdapter
import com.garnevel.feature.service.PostChargeRequests
import com.garnevel.service.lite.domain.DiaryContext
import com.garnevel.service.lite.domain.ServiceCatalog

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The service-side stores, adapters and post-charge workflow for the Service Desk, wired from one
 * database handle.
 */
class ServiceDesk(
    db: GarneVelDatabase,
    private val products: ProductStore,
    private val employees: EmployeeStore,
    private val customers: CustomerStore,
    private val outbox: MessageOutbox,
    private val sales: SalesStore,
    private val zone: () -> ZoneId,
    private val io: CoroutineDispatcher,
    private val newId: () -> UUID,
    private val requestDrain: () -> Unit,
) {
    val definitionStore = ServiceDefinitionStore(db)
    val packageStore = ServicePackageStore(db)
    val appointmentStore = ServiceAppointmentStore(db)
    val balanceStore = CustomerPackageBalanceStore(db)
    val commissionRuleStore = CommissionRuleStore(db)
    val commissionRecordStore = CommissionRecordStore(db)
    val walletEntryStore = PackageWalletEntryStore(db)
    val scheduleStore = StaffScheduleStore(db)
    val progressStore = PostChargeProgressStore(db)

    /**
     * Adapters and the workflow are built on first use, not when the desk is constructed.
     */
    private val appointments by lazy {
        // The first zone argument is fixed when the adapter is first built; the lambda passed
        // after it is read again on each call.
        FullServiceAppointmentAdapter(appointmentStore, io, zone(), zone)
    }
    private val packages by lazy {
        FullServicePackageAdapter(
            packageStore,
            balanceStore,
            io,
            { OffsetDateTime.now() },
            newId,
            requestDrain,
            requestDrain,
            walletEntryStore,
            products,
        )
    }
    private val commissions by lazy {
        FullCommissionAdapter(commissionRecordStore, io, newId, { LocalDate.now(zone()) })
    }
    private val progress by lazy { FullPostChargeProgressAdapter(progressStore, io) }
    private val workflow by lazy {
        FullPostChargeWorkflow(packages, appointments, commissions, progress, newId)
    }

    suspend fun snapshot(): ServiceSnapshot = withContext(io) {
        // Active packages are read once and used for both the catalog and the snapshot, so the two
        // stay consistent.
        val activePackages = packageStore.active()
        ServiceSnapshot(
            ServiceCatalog.build(products.all(), definitionStore.all(), activePackages),
            ServiceCatalog.providers(employees.all()),
            activePackages,
            commissionRuleStore.active(),
        )
    }

    suspend fun today(date: LocalDate): List<ServiceAppointment> = appointments.today(date)

    suspend fun appointment(id: UUID): ServiceAppointment? = appointments.byId(id)

    /**
     * Everything the diary needs: the appointments around [date], the staff schedules, the local
     * zone and the ticket-number lookup.
     */
    suspend fun diary(
        date: LocalDate,
        resolveTicketNo: (UUID?) -> Int,
    ): DiaryContext {
        val visible = appointments.around(date)
        val schedules = withContext(io) { scheduleStore.all() }
        return DiaryContext(
            schedules,
            visible,
            zone(),
            resolveTicketNo,
        )
    }

    suspend fun save(appointment: ServiceAppointment) {
        appointments.save(appointment)
        // Every save asks for a push, so appointment edits reach the drain without waiting.
        requestDrain()
    }

    /** Run a status change through the transition validator and save it; null when it was refused. */
    suspend fun transition(
        appointment: ServiceAppointment,
        target: AppointmentStatus,
        reason: String? = null,
    ): ServiceAppointment? {
        val outcome = AppointmentTransitionValidator.transition(
            appointment,
            target,
            reason,
        )
        val moved = outcome.appointment
        // A refusal covers both an appointment with no result and a result that was not accepted;
        // only an accepted move is saved.
        if (moved == null || !outcome.accepted) return null
        save(moved)
        return moved
    }

    // —— booking pickers ————————————————————————————————————————————

    /** Balances the customer can draw on for one service. */
    suspend fun eligibleBalances(customerId: UUID, serviceProductId: UUID) =
        packages.eligible(customerId, serviceProductId)

    suspend fun balancesForCustomer(customerId: UUID) = packages.balancesForCustomer(customerId)

    /** A balance by id, read synchronously. */
    fun balanceById(id: UUID): CustomerPackageBalance? =
        balanceStore.byId(id)

    suspend fun searchCustomers(term: String): List<Customer> = withContext(io) {
        // A blank term returns nothing without a query. Discontinued customers are dropped after
        // the limit of 20 is applied, so fewer than 20 can come back.
        if (term.isBlank()) return@withContext emptyList()
        (customers.search(term.trim(), 20L))
            .filterNot(Customer::isDiscontinued)
    }

    /** Register a new customer with a name and an optional phone. */
    suspend fun registerCustomer(name: String, phone: String?): Customer =
        withContext(io) {
            val customer = Customer(
                customerId = newId(),
                name = name,
                telephone = phone.orEmpty(),
            )
            // The returned customer is the one in the register result, not the instance built
            // above.
            customers.register(customer, outbox, OffsetDateTime.now()).customer
        }

    /** The customer's phone on file, or null when it is missing or blank. */
    fun customerPhone(customerId: UUID): String? =
        customers.getById(customerId)?.telephone?.takeIf { it.isNotBlank() }

    // —— post-charge ———————————————————————————————————————————————

    /**
     * Settle the service side of a charged ticket: run the post-charge workflow and report whether
     * every step is recorded as done.
     */
    suspend fun afterCharge(ticket: Ticket, receipt: Receipt): AfterChargeOutcome {
        return try {
            // A ticket with no appointment id, or an id that is not found, passes a null
            // appointment on to the requests.
            val appointment = ticket.serviceAppointmentId?.let { appointments.byId(it) }
            // EMPTY_UUID means no customer, so no phone lookup is made.
            val phone = ticket.customerId
                .takeIf { it != EMPTY_UUID }
                ?.let { customerId -> withContext(io) { customerPhone(customerId) } }
            // The workflow's failure is captured rather than thrown, so the stored progress below
            // is still read after a throw partway through.
            val result = runCatching {
                workflow.execute(
                    PostChargeRequests.forTicket(ticket, appointment, receipt.no, phone),
                )
            }

            // Completion is read back from the record, not taken from the workflow's return value:
            // a workflow that threw midway still tells us which steps it had finished.
            val stored = progress.load(ticket.ticketId)
            // No stored record counts as incomplete; otherwise every PostChargeProgressStep entry
            // must be marked done.
            val complete = stored?.completed?.containsAll(PostChargeProgressStep.entries) == true

            // The thrown exception's message wins over the stored lastError; the rebook value is
            // present only when the workflow returned normally.
            AfterChargeOutcome(
                complete,
                result.getOrNull()?.rebook,
                result.exceptionOrNull()?.message ?: stored?.lastError,
            )
        } catch (cancelled: CancellationException) {
            // Do not turn cooperative cancellation into a fake "error".
            throw cancelled
        } catch (t: Throwable) {
            // Do not leave the screen stuck with no message.
            AfterChargeOutcome(false, null, t.message ?: t::class.simpleName)
        }
    }

    /** Resume every incomplete post-charge; returns how many are still not complete. */
    suspend fun resumePending(): Int {
        val incomplete = withContext(io) { progressStore.incomplete() }
        var failed = 0
        // The count includes tickets whose ticket or receipt can no longer be found, as well as
        // those still incomplete after the rerun.
        for ((ticketId, _) in incomplete) {
            val resolved = withContext(io) {
                val ticket = sales.ticket(ticketId) ?: return@withContext null
                val items = sales.lineItemsByTicket(ticketId)
                val receipt = receiptFor(ticketId) ?: return@withContext null
                // Stored line items replace the ticket's own items unless none are stored.
                ticket.copy(items = items.ifEmpty { ticket.items }) to receipt
            } ?: run {
                failed++
                continue
            }
            val outcome = afterCharge(resolved.first, resolved.second)
            if (!outcome.complete) failed++
        }
        return failed
    }

    /** The ticket's receipt, found through its first payment with one, else its first line item with one. */
    private fun receiptFor(ticketId: UUID): Receipt? {
        // Payments are checked before line items. EMPTY_UUID marks an entry without a receipt, and
        // if neither source has one there is no receipt.
        val receiptId = sales.paymentsByTicket(ticketId)
            .firstOrNull { it.receiptId != EMPTY_UUID }?.receiptId
            ?: sales.lineItemsByTicket(ticketId)
                .firstOrNull { it.receiptId != EMPTY_UUID }
                ?.receiptId
                ?: return null
        return sales.receipt(receiptId)
    }

    // —— sync ——————————————————————————————————————————————————————

    /** Records waiting to be pushed: appointments, balances, commissions and wallet entries. */
    suspend fun pendingCount(): Int = withContext(io) {
        // Each store is read with a limit of 500, so the first three terms add up to at most 1500
        // and undercount larger queues.
        appointmentStore.pending(500).size +
            balanceStore.pending(500).size +
            commissionRecordStore.pending(500).size +
            walletEntryStore.pendingCount().toInt()
    }

    /** Incomplete post-charges plus appointments whose push failed. */
    suspend fun needsAttentionCount(): Int = withContext(io) {
        // Only appointments whose status is PushFailed are counted from failed().
        progressStore.incomplete().size + appointmentStore.failed().count {
            it.syncStatus == SyncStatus.PushFailed
        }
    }

    /**
     * Drain the service side under its own lock, until the coordinator is idle or a cycle makes
     * no progress.
     */
    suspend fun drain(transport: DrainTransport, deviceId: UUID) {
        drainMutex.withLock {
            val coordinator = ServiceDrainCoordinator(
                appointmentStore,
                balanceStore,
                commissionRecordStore,
                transport,
                deviceId,
                outbox,
                walletEntryStore,
            )
            while (true) {
                // Each pass ends on Idle, or on a cycle that neither drained nor pruned anything,
                // so the loop cannot spin without progress; Rejected throws IllegalStateException
                // out of the lock.
                when (val result = coordinator.drainOnce()) {
                    DrainCycleResult.Idle -> return
                    is DrainCycleResult.Rejected ->
                        error("service drain rejected with HTTP ${result.httpStatus}")
                    is DrainCycleResult.Progressed ->
                        if (result.drained + result.pruned == 0) return
                }
            }
        }
    }

    companion object {
        /**
         * Held in the companion object, so one lock is shared by every ServiceDesk instance and
         * two drains never overlap, even across instances.
         */
        private val drainMutex = Mutex()
    }
}
