/*
 * Holds the book or walk-in form in a StateFlow and fills its services, providers and a two-week
 * date list from one desk snapshot, loaded in the background when the view model is created. Each
 * change of service, provider or date clears the picked slot and any conflicts, then recomputes
 * slots. submit copies the current state and runs walkIn or book on the container scope. Both
 * build a plan with BookingPlanner against the diary for the relevant day, register or reuse a
 * customer, save, and write the outcome back as flags, errors or conflicts.
 */
package com.garnevel.service.lite.ui.book

import com.garnevel.core.model.Customer
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Uuid7
import com.garnevel.service.lite.di.AppContainer
import com.garnevel.service.lite.di.ServiceDesk
import com.garnevel.service.lite.domain.BookingPlanner
import com.garnevel.service.lite.domain.DiaryContext
import com.garnevel.service.lite.domain.SellKind
import com.garnevel.service.lite.ui.checkout.NextVisit

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives both the book form and the walk-in form.
 *
 *  - [FormMode.WalkIn]: a job starting now. Nobody free at all raises a flag; a known clash is
 *    reported with its conflicts.
 *  - [FormMode.Book]: a future booking that becomes an appointment. Slots are computed for the
 *    selected service, provider and date.
 */
class AppointmentFormViewModel(
    private val container: AppContainer,
    mode: FormMode,
    prefill: NextVisit? = null,
) {
    /**
     * Read through the container on every access rather than stored once.
     */
    private val desk: ServiceDesk get() = container.serviceDesk

    /**
     * Seeded from the optional prefill only. The service, provider and date lists stay unset until
     * the init coroutine fills them.
     */
    private val _state = MutableStateFlow(
        AppointmentFormState(
            mode = mode,
            serviceId = prefill?.productId,
            providerId = prefill?.providerId,
            customerId = prefill?.customerId,
            name = prefill?.customerName.orEmpty(),
            phone = prefill?.customerPhone.orEmpty(),
            previousAppointmentId = prefill?.previousAppointmentId,
        ),
    )
    val state: StateFlow<AppointmentFormState> = _state.asStateFlow()

    init {
        container.scope.launch {
            // The tenant zone falls back to the device zone. Today, the date list and every diary
            // day are computed in the zone stored here.
            val zone = container.tenantZone() ?: ZoneId.systemDefault()
            val snap = desk.snapshot()
            // Only items of kind Service are offered, so a prefilled product of another kind drops
            // out of the selection below.
            val services = snap.items.filter { it.kind == SellKind.Service }
            val today = LocalDate.now(zone)
            _state.update { current ->
                // A prefill may name a service/provider the desk no longer sells or has -
                // never leave the selection dangling on an id that filters to nothing.
                val serviceId = current.serviceId
                    ?.takeIf { id -> services.any { it.product.productId == id } }
                    ?: services.singleOrNull()?.product?.productId

                // Unlike the service, an unknown provider falls to null, with no single-provider
                // fallback.
                val providerId = current.providerId
                    ?.takeIf { snap.providers.any { p -> p.employeeId == it } }

                current.copy(
                    loading = false,
                    services = services,
                    serviceId = serviceId,
                    providers = snap.providers,
                    providerId = providerId,
                    dates = (0L..13L).map { today.plusDays(it) },
                    date = today.takeIf { mode == FormMode.Book },
                    zone = zone,
                )
            }
            // Runs after the update so it reads the resolved selection, not the raw prefill.
            refreshSlots()
        }
    }

    /**
     * The old slot belonged to the previous service and is cleared. The nobodyFree and clash flags
     * are left as they are, unlike in selectProvider.
     */
    fun selectService(id: UUID) {
        _state.update {
            it.copy(serviceId = id, slotStart = null, conflicts = emptyList())
        }
        refreshSlots()
    }

    /**
     * Null means no chosen provider. It also clears the walk-in outcome flags, since those
     * depended on the provider.
     */
    fun selectProvider(id: UUID?) {
        _state.update {
            it.copy(providerId = id, slotStart = null, conflicts = emptyList(), nobodyFree = false, clash = false)
        }
        refreshSlots()
    }

    fun selectDate(date: LocalDate) {
        _state.update {
            it.copy(date = date, slotStart = null, conflicts = emptyList())
        }
        refreshSlots()
    }

    /**
     * Picking a slot triggers no recomputation, because slots depend only on service, provider and
     * date.
     */
    fun selectSlot(start: OffsetDateTime) {
        _state.update { it.copy(slotStart = start, conflicts = emptyList()) }
    }

    /**
     * Any edit to name or phone clears the validation errors from the last submit.
     */
    fun onName(value: String) = _state.update { it.copy(name = value, errors = emptyList()) }

    fun onPhone(value: String) = _state.update { it.copy(phone = value, errors = emptyList()) }

    /** Submits the form: starts a walk-in or books, depending on the mode. */
    fun submit() {
        // Captured before busy is set. walkIn and book work from this copy, so edits made during
        // submission do not reach them.
        val s = _state.value
        if (!s.canSubmit) return
        _state.update {
            it.copy(busy = true, errors = emptyList(), conflicts = emptyList(), nobodyFree = false, clash = false)
        }
        container.scope.launch {
            // A thrown exception, including a failed requireNotNull, only resets busy and sets no
            // error.
            runCatching {
                if (s.mode == FormMode.WalkIn) walkIn(s) else book(s)
            }.onFailure {
                _state.update { current -> current.copy(busy = false) }
            }
        }
    }

    private suspend fun walkIn(s: AppointmentFormState) {
        val service = requireNotNull(s.service)
        val now = OffsetDateTime.now()
        val plan = BookingPlanner.walkIn(
            item = service,
            employee = s.provider,
            providers = s.providers,
            customerId = EMPTY_UUID,
            customerName = s.name,
            customerPhone = s.phone,
            now = now,
            diary = diary(now.atZoneSameInstant(s.zone).toLocalDate()),
            newId = Uuid7::next,
        )

        val result = WalkInSubmit.submit(
            plan = plan,
            named = s.name.isNotBlank() && s.phone.isNotBlank(),
            registerCustomer = { customerFor(s) },
            save = { desk.save(it) },
            startFromAppointment = { container.sellViewModel.startFromAppointment(it) },
            startSaleOnly = { provider, customer -> container.sellViewModel.startWalkIn(service, provider, customer) },
        )

        _state.update {
            when (result) {
                WalkInResult.Started -> it.copy(busy = false, done = true)
                WalkInResult.NobodyFree -> it.copy(busy = false, nobodyFree = true)
                is WalkInResult.Clash -> it.copy(busy = false, conflicts = result.conflicts, clash = true)
                is WalkInResult.Invalid -> it.copy(busy = false, errors = result.errors)
            }
        }
    }

    private suspend fun book(s: AppointmentFormState) {
        val service = requireNotNull(s.service)
        val now = OffsetDateTime.now()
        // Priority is the slot's local date, then the selected date, then today. A slot at 00:30
        // +02:00 that is still the previous evening in UTC loads the +02:00 day.
        val diaryDate = s.slotStart?.atZoneSameInstant(s.zone)?.toLocalDate() ?: s.date ?: LocalDate.now(s.zone)
        val ctx = diary(diaryDate)
        // Has a value only when a previous appointment id was prefilled and the desk returns it.
        // Otherwise the code below books a fresh appointment.
        val previous = s.previousAppointmentId?.let { desk.appointment(it) }

        val result = if (previous != null) {
            BookingPlanner.rebook(
                previous = previous,
                item = service,
                start = s.slotStart,
                provider = s.provider,
                now = now,
                diary = ctx,
                newId = Uuid7::next,
            )
        } else {
            BookingPlanner.book(
                item = service,
                employee = s.provider,
                start = s.slotStart,
                customerId = s.customerId ?: EMPTY_UUID,
                customerName = s.name,
                customerPhone = s.phone,
                now = now,
                diary = ctx,
                newId = Uuid7::next,
            )
        }

        val appointment = result.appointment
        // Nothing is saved and done stays false. The planner's errors and conflicts are shown
        // instead.
        if (!result.ok || appointment == null) {
            _state.update { it.copy(busy = false, errors = result.errors, conflicts = result.conflicts) }
            return
        }

        // Uses the previous appointment's customer unless it is EMPTY_UUID, then a reused or newly
        // registered customer, and finally whatever the planner put on the appointment.
        val ownCustomer = previous?.customerId?.takeIf { it != EMPTY_UUID }
            ?: customerFor(s)?.customerId
            ?: appointment.customerId
        desk.save(appointment.copy(customerId = ownCustomer))
        _state.update { it.copy(busy = false, done = true) }
    }

    /**
     * Reuses a known customer as-is; otherwise registers one by name and phone. Returns null
     * when the name or phone is blank or registration fails.
     */
    private suspend fun customerFor(s: AppointmentFormState): Customer? {
        if (s.name.isBlank() || s.phone.isBlank()) return null
        // A known id is reused without registering again, with the name and phone taken trimmed
        // from the form.
        s.customerId?.let { return Customer(it, name = s.name.trim(), telephone = s.phone.trim()) }
        val created = runCatching {
            desk.registerCustomer(s.name.trim(), s.phone.trim())
        }.getOrNull()
        // triggerDrain is called only after a registration succeeds.
        if (created != null) container.triggerDrain()
        return created
    }

    private suspend fun diary(date: LocalDate): DiaryContext {
        // Maps each service definition id to its buffer time. Services without a definition are
        // skipped, so the lookup below gives them 0.
        val buffers = _state.value.services.mapNotNull { it.definition }
            .associate { it.serviceDefinitionId to it.bufferTime }
        return desk.diary(date) { buffers[it] ?: 0 }
    }

    /** Recomputes the slot list for the currently selected service, provider and date. */
    private fun refreshSlots() {
        val s = _state.value
        val service = s.service
        val provider = s.provider
        val date = s.date
        // Outside Book mode, or with any of the three selections missing, the slot list is emptied
        // instead of computed.
        if (s.mode != FormMode.Book || service == null || provider == null || date == null) {
            _state.update { it.copy(slots = emptyList()) }
            return
        }
        container.scope.launch {
            // Any failure while planning yields an empty slot list rather than an error.
            val slots = runCatching {
                val now = OffsetDateTime.now()
                BookingPlanner.slots(service, provider, date, now, diary(date))
            }.getOrDefault(emptyList())
            _state.update {
                // Only apply if the selection hasn't moved on while we computed.
                if (it.serviceId == service.product.productId && it.providerId == provider.employeeId && it.date == date) {
                    it.copy(slots = slots)
                } else it
            }
        }
    }
}
