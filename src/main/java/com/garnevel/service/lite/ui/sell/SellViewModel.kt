package com.garnevel.service.lite.ui.sell

import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.AppointmentStatus
import com.garnevel.core.model.Customer
import com.garnevel.core.model.CustomerPackageBalance
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Employee
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.MemberNameReply
import com.garnevel.core.model.ServiceAppointment
import com.garnevel.core.model.TicketStatus
import com.garnevel.core.model.Uuid7
import com.garnevel.core.model.canRenameMembers
import com.garnevel.core.posui.counter.resolveScanTerm
import com.garnevel.feature.checkout.ConfiguredLine
import com.garnevel.feature.service.AppointmentLineMapper
import com.garnevel.feature.service.ServiceTaxInput
import com.garnevel.service.lite.di.AppContainer
import com.garnevel.service.lite.di.ServiceDesk
import com.garnevel.service.lite.di.ServiceSnapshot
import com.garnevel.service.lite.domain.ChargeBlocker
import com.garnevel.service.lite.domain.SellItem
import com.garnevel.service.lite.domain.SellKind
import com.garnevel.service.lite.domain.ServiceCartReducer
import com.garnevel.service.lite.domain.ServiceCartState
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * State holder for the Sell screen: the service catalogue snapshot comes from
 * [ServiceDesk], and the cart is a [ServiceCartState] edited through [ServiceCartReducer].
 * Services need a provider before they land in the cart ([ProviderRequest]).
 */
class SellViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(SellUiState())
    val state: StateFlow<SellUiState> = _state.asStateFlow()

    internal val desk: ServiceDesk get() = container.serviceDesk
    internal fun containerForOptions(): AppContainer = container

    /**
     * Whether the options dialog may edit the quantity for [productId]: false for
     * services, true otherwise (including products not in the snapshot).
     */
    internal fun choicesQuantityEditable(productId: UUID): Boolean {
        // An unknown product falls back to an editable quantity.
        val bundle = _state.value.snapshot.items.firstOrNull {
            it.product.productId == productId
        } ?: return true
        return bundle.kind != SellKind.Service
    }

    init {
        reload()
    }

    /** Re-read the service snapshot; a failed read leaves an empty one. */
    fun reload() {
        container.scope.launch {
            // Any failure becomes an empty snapshot, and `loading` ends either way.
            val snapshot = runCatching { desk.snapshot() }.getOrElse { ServiceSnapshot() }
            _state.update { it.copy(loading = false, snapshot = snapshot) }
            refreshEligibility()
        }
    }

    fun onQuery(value: String) = _state.update { it.copy(query = value, notice = null) }

    fun selectFilter(filter: SellFilter) = _state.update { it.copy(filter = filter) }

    fun clearNotice() = _state.update { it.copy(notice = null) }

    /**
     * Resolve the box's contents as a scan. A match clears the box; a miss that also
     * leaves nothing visible in the grid raises a not-found notice.
     */
    fun submitSearch() {
        val term = _state.value.query.trim()
        if (term.isEmpty()) return
        val priorNotice = _state.value.notice
        // A match empties the box, so the grid filter no longer narrows on the scanned code.
        if (onScan(term)) {
            _state.update { it.copy(query = "") }
        } else if (_state.value.visibleItems.isEmpty()) {
            _state.update { it.copy(notice = SellNotice.NotFound) }
        } else {
            _state.update { it.copy(notice = priorNotice) }
        }
    }

    /**
     * Resolve a scanned code against the snapshot's products and act on the match as
     * if its tile was tapped. Returns whether a product matched; a miss raises a
     * not-found notice.
     */
    fun onScan(code: String): Boolean {
        val needle = code.trim()
        val matched = _state.value.snapshot.items.map { it.product }.resolveScanTerm(needle)
        if (matched == null) {
            _state.update { it.copy(notice = SellNotice.NotFound) }
            return false
        }
        // Route through tap() so services still open the provider picker.
        tap(_state.value.snapshot.items.first { it.product.productId == matched.productId })
        return true
    }

    /** A tile was tapped: options first, then service/retail. */
    fun tap(item: SellItem) {
        if (item.product.hasOptions) {
            // The second element is the cart line being edited; null means the dialog creates a
            // new line.
            _state.update { it.copy(optionsRequest = item.product.productId to null, notice = null) }
        } else when (item.kind) {
            SellKind.Service -> _state.update {
                it.copy(providerRequest = ProviderRequest.AddService(item), notice = null)
            }
            else -> {
                mutate { cart ->
                    ServiceCartReducer.addItem(cart, item.product, Uuid7.next(), tillDate(), OffsetDateTime.now())
                }
                // `addedTick` changes on every add. Because `StateFlow` drops updates equal to the
                // current value, this keeps repeated adds of the same product observable.
                _state.update { it.copy(addedTick = it.addedTick + 1) }
            }
        }
    }

    /** A cart line's current choices, used to reopen the options dialog on it. */
    data class ChoiceLine(
        val quantity: BigDecimal,
        val discount: BigDecimal,
        val discountPercent: BigDecimal?,
        val varianceCodes: List<String>,
        val varianceIds: List<UUID>,
        val addOnItems: List<AddOnItem>,
    )

    /** The choices of a line already in the cart, or null when the line is gone. */
    fun choiceLineFor(id: UUID): ChoiceLine? {
        val line = _state.value.cart.lines.firstOrNull { it.lineItemId == id }
            ?: return null
        return ChoiceLine(
            quantity = line.quantity,
            discount = line.discount,
            discountPercent = null,
            varianceCodes = line.varianceCodes,
            varianceIds = _state.value.optionIds[id] ?: emptyList(),
            addOnItems = line.addOnItems,
        )
    }

    /** Reopen the options dialog on a line already in the cart. */
    fun changeChoices(id: UUID) {
        val line = _state.value.cart.lines.firstOrNull { it.lineItemId == id }
            ?: return
        // Passing the line id makes the options dialog edit this line instead of adding one.
        _state.update { it.copy(optionsRequest = line.productId to id) }
    }

    fun dismissOptions() = _state.update { it.copy(optionsRequest = null) }

    /**
     * The cart with one configured line added: a service goes through the reducer with
     * its provider, anything else lands as a plain new line. The new line then takes
     * the configured choices.
     */
    private fun configuredCart(
        cart: ServiceCartState,
        configured: ConfiguredLine,
        lineId: UUID,
        provider: Employee? = null,
    ): ServiceCartState {
        // `first` throws if the product is missing. Both callers start from a product that was
        // found in the snapshot when the request was made.
        val bundle = _state.value.snapshot.items
            .first { it.product.productId == configured.productId }
        val base = when (bundle.kind) {
            SellKind.Service -> ServiceCartReducer.addService(
                cart,
                bundle.product,
                provider,
                lineId,
                tillDate(),
                OffsetDateTime.now(),
            )
            else -> cart.copy(
                lines = cart.lines + LineItem(
                    lineItemId = lineId,
                    productId = configured.productId,
                    date = tillDate(),
                    timestamp = OffsetDateTime.now(),
                    status = TicketStatus.New,
                ),
            )
        }
        val priced = base.lines.map {
            // Only the newly added line takes the configured choices; existing lines are left as
            // they were.
            if (it.lineItemId == lineId) ServiceCartReducer.applyConfiguredLine(it, configured) else it
        }
        return base.copy(lines = priced)
    }

    /**
     * Land one configured line. A service still needs its provider, so it hands off to
     * the provider picker; anything else is added directly.
     */
    fun addConfiguredLine(configured: ConfiguredLine) {
        val bundle = _state.value.snapshot.items
            .firstOrNull { it.product.productId == configured.productId }
            ?: return
        if (bundle.kind == SellKind.Service) {
            // The configured choices ride along in the request, so `pickProvider` can apply them
            // once a provider is chosen.
            _state.update { it.copy(providerRequest = ProviderRequest.AddService(bundle, configured)) }
            return
        }
        // The id is generated up front so the same value keys both the new cart line and its
        // `optionIds` entry.
        val lineId = Uuid7.next()
        mutate { configuredCart(it, configured, lineId) }
        _state.update {
            it.copy(
                optionIds = it.optionIds + (lineId to configured.varianceIds),
                addedTick = it.addedTick + 1,
            )
        }
    }

    fun replaceConfiguredLine(lineId: UUID, configured: ConfiguredLine) {
        mutate { cart ->
            cart.copy(
                lines = cart.lines.map {
                    if (it.lineItemId == lineId) ServiceCartReducer.applyConfiguredLine(it, configured) else it
                },
            )
        }
        _state.update {
            it.copy(optionIds = it.optionIds + (lineId to configured.varianceIds))
        }
    }

    fun changeProvider(lineId: UUID) {
        _state.update { it.copy(providerRequest = ProviderRequest.ChangeLine(lineId)) }
    }

    fun dismissProviderPicker() = _state.update { it.copy(providerRequest = null) }

    /** A provider was picked for a tapped service, or for a line changing provider. */
    fun pickProvider(provider: Employee) {
        // With no pending request, a pick does nothing. Otherwise the request is cleared below,
        // whichever branch ran.
        when (val request = _state.value.providerRequest ?: return) {
            is ProviderRequest.AddService -> {
                val lineId = Uuid7.next()
                mutate { cart ->
                    request.configured?.let { configured ->
                        configuredCart(cart, configured, lineId, provider)
                    } ?: ServiceCartReducer.addService(
                        cart,
                        request.item.product,
                        provider,
                        lineId,
                        tillDate(),
                        OffsetDateTime.now(),
                    )
                }
                _state.update {
                    it.copy(
                        optionIds = request.configured?.let { configured ->
                            it.optionIds + (lineId to configured.varianceIds)
                        } ?: it.optionIds,
                        addedTick = it.addedTick + 1,
                    )
                }
            }
            is ProviderRequest.ChangeLine ->
                mutate { ServiceCartReducer.setProvider(it, request.lineId, provider) }
        }
        _state.update { it.copy(providerRequest = null) }
    }

    fun remove(lineId: UUID) = mutate { ServiceCartReducer.remove(it, lineId) }

    /** Remove a ticket line and hand it back for an undo; null when the line is gone. */
    fun removeTicketLine(lineId: UUID): LineItem? {
        val line = _state.value.cart.lines.firstOrNull { it.lineItemId == lineId } ?: return null
        remove(lineId)
        return line
    }

    /**
     * Whether removing this line can be undone: not when the removal would abandon a
     * walk-in, since that appointment gets cancelled. Ask before calling [remove].
     */
    fun removeIsUndoable(lineId: UUID): Boolean {
        val cart = _state.value.cart
        // This is a dry run. The removal is computed only to ask whether it would abandon a
        // walk-in, and the cart itself is left untouched.
        return ServiceCartReducer.abandonedWalkIn(cart, ServiceCartReducer.remove(cart, lineId)) == null
    }

    fun restoreCart(snapshot: com.garnevel.service.lite.domain.ServiceCartState) =
        mutate { snapshot }

    fun setQuantity(lineId: UUID, quantity: BigDecimal) =
        mutate { ServiceCartReducer.setQuantity(it, lineId, quantity) }

    /** Customer search through the desk; a failed search shows no results. */
    fun searchCustomers(term: String) {
        container.scope.launch {
            val results = runCatching { desk.searchCustomers(term) }.getOrElse { emptyList() }
            _state.update { it.copy(customerResults = results) }
        }
    }

    fun attachCustomer(customer: Customer) {
        mutate {
            ServiceCartReducer.attachCustomer(it, customer.customerId, customer.name, customer.telephone)
        }
        _state.update { it.copy(customerResults = emptyList()) }
    }

    /** Only a signed-in cashier whose employee record allows it may rename members. */
    suspend fun canEditMemberName(): Boolean = withContext(Dispatchers.IO) {
        val till = container.currentTill
        // Without a signed-in cashier, the employee list is never read.
        till.cashierId != EMPTY_UUID &&
            container.employeeStore.all().any { it.employeeId == till.cashierId && it.canRenameMembers() }
    }

    /**
     * Save a corrected member name and the screen's copies of it.
     *
     * The reply comes back first: a refused or failed save must not rewrite the name
     * locally.
     */
    suspend fun renameMember(customerId: UUID, name: String): MemberNameReply {
        // Permission is checked again here, so a direct call cannot rename without it.
        if (!canEditMemberName()) return MemberNameReply.NotAllowed
        val till = container.currentTill
        val reply = withContext(Dispatchers.IO) {
            container.memberRename.rename(customerId, till.cashierId, till.salesTillId, name)
        }
        // Any reply other than `Renamed`, including a refusal or a failure, returns before any
        // local copy is changed.
        if (reply != MemberNameReply.Renamed) return reply
        // The screen's copies take the trimmed name, while the untrimmed `name` is what was sent
        // to `rename`.
        val saved = name.trim()
        _state.update { state ->
            state.copy(
                customerResults = state.customerResults.map {
                    if (it.customerId == customerId) it.copy(name = saved) else it
                },
            )
        }
        // The cart follows only while the renamed member is the one attached.
        if (_state.value.cart.customerId == customerId) {
            // Only the name is replaced; the cart's current phone is kept as it is.
            mutate { ServiceCartReducer.attachCustomer(it, customerId, saved, it.customerPhone) }
        }
        return MemberNameReply.Renamed
    }

    /**
     * Register a new customer from name and phone, attach it and trigger the upload
     * drain. [onDone] reports whether the customer was saved.
     */
    fun quickAddCustomer(name: String, phone: String, onDone: (Boolean) -> Unit = {}) {
        container.scope.launch {
            // Both a thrown error and a null result count as a failed save.
            val saved = runCatching { desk.registerCustomer(name.trim(), phone.trim()) }.getOrNull()
            if (saved == null) {
                _state.update { it.copy(notice = SellNotice.CustomerSaveFailed) }
                onDone(false)
            } else {
                attachCustomer(saved)
                // The drain is triggered only after the customer is attached locally.
                container.triggerDrain()
                onDone(true)
            }
        }
    }

    fun detachCustomer() = mutate { ServiceCartReducer.detachCustomer(it) }

    /** Redeem one package session on a line; a refused redemption raises a notice. */
    fun useSession(lineId: UUID, balance: CustomerPackageBalance) {
        val cart = _state.value.cart
        val next = ServiceCartReducer.useSession(cart, lineId, balance, Uuid7.next())
        // The reducer refuses by returning the cart unchanged, so equality with the input is the
        // only refusal signal. A refused redemption never goes through `mutate`.
        if (next == cart) {
            _state.update { it.copy(notice = SellNotice.SessionRefused) }
        } else {
            mutate { next }
        }
    }

    fun releaseSession(lineId: UUID) =
        mutate { ServiceCartReducer.releaseSession(it, lineId) }

    /** Set the tip amount and, optionally, the employee it goes to. */
    fun setTip(amount: BigDecimal, employeeId: UUID?) =
        _state.update { it.copy(cart = ServiceCartReducer.setTip(it.cart, amount, employeeId)) }

    /**
     * Reasons this cart may not be charged yet. Package balances are looked up through
     * the desk, and the first blocker is surfaced as a notice.
     */
    fun blockers(): List<ChargeBlocker> {
        val s = _state.value
        // Package balances are fetched per id through the desk as the reducer needs them, checked
        // against the current time.
        val all = ServiceCartReducer.blockers(s.cart, s.snapshot.packages, desk::balanceById, OffsetDateTime.now())
        _state.update {
            it.copy(
                notice = when {
                    ChargeBlocker.ProviderMissing in all -> SellNotice.ProviderMissing
                    ChargeBlocker.PackageNeedsCustomer in all -> SellNotice.PackageNeedsCustomer
                    ChargeBlocker.SessionNotAvailable in all -> SellNotice.SessionNotAvailable
                    else -> null
                },
            )
        }
        return all
    }

    /**
     * Fill the cart from an appointment. Returns false when the appointment's product
     * is not in the snapshot.
     */
    fun startFromAppointment(appointment: ServiceAppointment): Boolean {
        val snapshot = _state.value.snapshot
        val item = snapshot.items.firstOrNull { it.product.productId == appointment.productId }
            ?: return false
        // An appointment whose employee is not among the snapshot's providers still maps, with no
        // provider name.
        val provider = snapshot.providers.firstOrNull { it.employeeId == appointment.employeeId }
        val line = AppointmentLineMapper.map(
            appointment = appointment,
            product = item.product,
            resolvedUnitPrice = item.product.selling,
            note = appointment.notes,
            tax = ServiceTaxInput(),
            tillDate = tillDate(),
            timestamp = OffsetDateTime.now(),
            lineId = Uuid7.next(),
        )
        mutate {
            ServiceCartReducer.startFromAppointment(
                appointment = appointment,
                line = line.line.copy(serviceProviderName = provider?.name),
                customerName = line.ticketCustomerName.ifBlank { appointment.customerName.orEmpty() },
                customerPhone = appointment.customerPhone.orEmpty(),
            )
        }
        return true
    }

    /**
     * Replace the cart with a walk-in: one service for [provider], with [customer]
     * attached when given.
     */
    fun startWalkIn(item: SellItem, provider: Employee, customer: Customer?) {
        // The walk-in starts from an empty state, so nothing from the previous cart, not even
        // `lastProviderId`, carries over.
        var cart = ServiceCartReducer.addService(
            ServiceCartState(),
            item.product,
            provider,
            Uuid7.next(),
            tillDate(),
            OffsetDateTime.now(),
        )
        if (customer != null) {
            cart = ServiceCartReducer.attachCustomer(cart, customer.customerId, customer.name, customer.telephone)
        }
        // Going through `mutate` runs the walk-in check against the replaced cart and refreshes
        // eligibility for the new one.
        mutate { cart }
    }

    /**
     * Empty the cart, keeping the last provider. Unless the cart was [paid], a walk-in
     * it abandons is cancelled.
     */
    fun clear(paid: Boolean = false) {
        val before = _state.value.cart
        _state.update {
            it.copy(
                cart = ServiceCartState(lastProviderId = it.cart.lastProviderId),
                query = "",
                eligible = emptyMap(),
                notice = null,
            )
        }
        // `clear` bypasses `mutate`, so the walk-in check is done here by hand. Eligibility is
        // emptied directly above, because an empty cart has nothing to look up.
        if (!paid) cancelAbandoned(before, _state.value.cart)
    }

    /** True when the cart holds nothing. */
    val isIdle: Boolean get() = _state.value.cart.isEmpty

    /**
     * Cancel the walk-in appointment that a cart change left without lines, if any,
     * using the desk's latest copy of it when available.
     */
    private fun cancelAbandoned(before: ServiceCartState, after: ServiceCartState) {
        val appointment = ServiceCartReducer.abandonedWalkIn(before, after) ?: return
        container.scope.launch {
            runCatching {
                // The desk's current copy is preferred so the transition starts from its latest
                // status. Any failure in the lookup or the transition is swallowed.
                val fresh = desk.appointment(appointment.serviceAppointmentId) ?: appointment
                desk.transition(fresh, AppointmentStatus.Cancelled, "Walk-in left before payment")
            }
        }
    }

    /**
     * Single path for cart edits: afterwards an abandoned walk-in is cancelled and the
     * package eligibility is refreshed.
     */
    private fun mutate(change: (com.garnevel.service.lite.domain.ServiceCartState) -> com.garnevel.service.lite.domain.ServiceCartState) {
        val before = _state.value.cart
        // The old cart is captured before the edit so `cancelAbandoned` can compare it with the
        // result. Every cart edit passes through here, so every edit gets the walk-in check and a
        // fresh eligibility lookup.
        _state.update { it.copy(cart = change(it.cart)) }
        lastCartMutation = _state.value.cart
        cancelAbandoned(before, _state.value.cart)
        refreshEligibility()
    }

    /**
     * Which service lines without a package session the attached customer has
     * eligible package balances for. Results are dropped if the customer changed
     * meanwhile.
     */
    private fun refreshEligibility() {
        val cart = _state.value.cart
        // `EMPTY_UUID` counts as no customer, the same as null.
        val customerId = cart.customerId?.takeIf { it != EMPTY_UUID }
        if (customerId == null) {
            _state.update { it.copy(eligible = emptyMap()) }
            return
        }
        container.scope.launch {
            // Lines already redeeming a package session are skipped. A failed lookup for one line
            // yields no balances for it rather than aborting the others.
            val result = cart.lines
                .filter { cart.isService(it.lineItemId) && it.servicePackageBalanceId == null }
                .associate { line ->
                    line.lineItemId to runCatching {
                        desk.eligibleBalances(customerId, line.productId)
                    }.getOrElse { emptyList() }
                }
                .filterValues { it.isNotEmpty() }
            // The lookup ran against the customer attached at launch. If another customer has been
            // attached since, or the customer was detached, the result is discarded so it cannot
            // land on the wrong cart.
            _state.update { if (it.cart.customerId == customerId) it.copy(eligible = result) else it }
        }
    }

    /**
     * The cart as the last edit left it; the ticket sheet keeps it beside a removed line so an
     * undo can put it back. Null before the first edit.
     */
    var lastCartMutation: ServiceCartState? = null
        private set

    /** Set by the sell top bar's hold action: a note for holding the ticket is being asked for. */
    var heldNoteOpen: Boolean = false

    /** Start choosing the sale's customer: the search starts over with no results. */
    fun chooseCustomer() = _state.update { it.copy(customerResults = emptyList()) }

    /** Show the services: the catalogue filter moves to services and the search clears. */
    fun openMenu() = _state.update { it.copy(filter = SellFilter.Services, query = "", notice = null) }

    /**
     * When [providerId] last served [customerId], as a relative time ("3 days ago"): their latest
     * completed appointment of the past year. Null without a customer or such a visit.
     */
    fun stylistLastServedRelative(customerId: UUID?, providerId: UUID): String? {
        if (customerId == null || customerId == EMPTY_UUID) return null
        val now = OffsetDateTime.now()
        val last = runCatching { desk.appointmentStore.between(now.minusYears(1), now) }.getOrElse { emptyList() }
            .filter {
                it.customerId == customerId && it.employeeId == providerId &&
                    it.status == AppointmentStatus.Completed
            }
            .maxOfOrNull { it.startTime } ?: return null
        return android.text.format.DateUtils.getRelativeTimeSpanString(
            last.toInstant().toEpochMilli(),
            now.toInstant().toEpochMilli(),
            android.text.format.DateUtils.DAY_IN_MILLIS,
        ).toString()
    }

    private fun tillDate(): LocalDate = container.currentTill.date

    // ---- Hardware scanner: scans go through [onScan]. ----

    fun startHardwareScanner() = container.scannerService.start(::onScan)

    fun stopHardwareScanner() = container.scannerService.stop()

    /** Route hardware scans to this screen only while [active]. */
    fun setHardwareScanActive(active: Boolean) {
        // A null sink stops hardware scans from reaching this screen.
        container.hardwareScanSink = if (active) { code -> onScan(code) } else null
    }

}
