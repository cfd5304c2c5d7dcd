package com.garnevel.service.lite.domain

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Employee
import com.garnevel.core.model.ServiceAppointment
import com.garnevel.feature.service.AppointmentValidationError
import com.garnevel.feature.service.AvailabilityConflict
import com.garnevel.feature.service.AvailabilitySlot
import com.garnevel.feature.service.BookingAppointmentBuilder
import com.garnevel.feature.service.BookingAppointmentInput
import com.garnevel.feature.service.RebookAppointmentBuilder
import com.garnevel.feature.service.ServiceAvailability
import com.garnevel.feature.service.WalkInAppointmentBuilder
import com.garnevel.feature.service.WalkInAppointmentInput

import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * The pure booking use-cases: `(inputs, now, diary) -> result`. The diary
 * snapshot is passed in, never read from a repository.
 *
 * Thin wrappers over [ServiceAvailability], [WalkInAppointmentBuilder],
 * [BookingAppointmentBuilder] and [RebookAppointmentBuilder]: pick an
 * anyone-free provider, turn a SellItem into a diary row, book / walk-in /
 * re-book.
 */
object BookingPlanner {

    /**
     * Pick a provider free for [item] at [start] — the walk-in "anyone" mode.
     * Among [providers], those qualified for the item's skills are preferred
     * (all of them when none qualify); the first one by name that is free at
     * the start instant is returned, or null when nobody is free.
     */
    fun anyoneFree(
        providers: List<Employee>,
        item: SellItem,
        start: OffsetDateTime,
        diary: DiaryContext,
    ): Employee? {
        // Skill tags are compared in lower case, so matching ignores case; with no definition or
        // no tags the set is empty.
        val wanted = (item.definition?.skillTags ?: emptyList())
            .map { it.lowercase() }.toSet()
        // An empty wanted set qualifies nobody, which makes the fallback below use every provider.
        val qualified = providers.filter { provider ->
            wanted.isNotEmpty() && provider.serviceSkills.any { it.lowercase() in wanted }
        }
        // Sorting by lower-cased name makes the pick independent of the order providers arrive in.
        val candidates = qualified.ifEmpty { providers }
            .sortedBy { it.name.lowercase() }
        // Null when the list is empty or every candidate has a conflict at the start instant.
        return candidates.firstOrNull { provider ->
            walkInConflicts(provider, item, start, diary).isEmpty()
        }
    }

    /**
     * The conflicts a walk-in of [item] with [provider] at [start] would
     * collide with — a dry run through [ServiceAvailability].
     */
    fun walkInConflicts(
        provider: Employee,
        item: SellItem,
        start: OffsetDateTime,
        diary: DiaryContext,
    ): List<AvailabilityConflict> {
        // A throwaway row with an empty id, only for the dry run; e.g. start 10:00 plus 45 minutes
        // ends at 10:45.
        val candidate = ServiceAppointment(
            serviceAppointmentId = EMPTY_UUID,
            employeeId = provider.employeeId,
            productId = item.product.productId,
            serviceDefinitionId = item.definition?.serviceDefinitionId ?: EMPTY_UUID,
            startTime = start,
            endTime = start.plusMinutes(item.durationMinutes.toLong()),
            duration = item.durationMinutes,
        )
        // Walk-ins skip the customer conflict gate, and capacity falls back to 1 when there is no
        // definition or no maxConcurrent.
        return ServiceAvailability.check(
            draft = candidate,
            schedules = diary.schedules,
            existing = diary.existing,
            zone = diary.zone,
            bufferOf = diary.bufferOf,
            capacity = item.definition?.maxConcurrent ?: 1,
        ).conflicts
    }

    /**
     * Plan a walk-in of [item] starting [now]. [WithAppointment] carries a
     * ready row built by [WalkInAppointmentBuilder]; [SaleOnly] is a sale
     * without an appointment row (no customer given, or no service
     * definition); [Clash] reports the pinned provider's conflicts;
     * [Invalid] carries the builder's errors.
     */
    fun walkIn(
        item: SellItem,
        employee: Employee?,
        providers: List<Employee>,
        customerId: UUID,
        customerName: String,
        customerPhone: String,
        now: OffsetDateTime,
        diary: DiaryContext,
        newId: () -> UUID,
    ): WalkInPlan {
        // NobodyFree is returned only when no provider is pinned and nobody is free at now.
        val chosen = employee ?: anyoneFree(providers, item, now, diary)
            ?: return WalkInPlan.NobodyFree
        // A pinned provider is checked against the diary; an "anyone" pick is already free.
        if (employee != null) {
            val diaryConflicts = walkInConflicts(chosen, item, now, diary)
            if (diaryConflicts.isNotEmpty()) return WalkInPlan.Clash(chosen, diaryConflicts)
        }
        // With neither name nor phone the builder is never run, so customerId is not used and
        // newId is not called.
        if (customerName.isBlank() && customerPhone.isBlank()) {
            return WalkInPlan.SaleOnly(chosen)
        }
        val definitionId = item.definition?.serviceDefinitionId ?: EMPTY_UUID
        val build = WalkInAppointmentBuilder.build(
            WalkInAppointmentInput(
                customerId = customerId,
                customerName = customerName.trim(),
                customerPhone = customerPhone.trim(),
                serviceDefinitionId = definitionId,
                productId = item.product.productId,
                providerId = chosen.employeeId,
                startTime = now,
                endTime = now.plusMinutes(item.durationMinutes.toLong()),
                duration = item.durationMinutes,
            ),
            now,
            newId,
        )
        // A missing service definition is not an error here: such a line is sold without a row.
        val errors = build.errors - AppointmentValidationError.ServiceDefinition
        val appointment = build.appointment
        // Order matters: an empty definition id wins even when the builder produced a row.
        return when {
            definitionId == EMPTY_UUID -> WalkInPlan.SaleOnly(chosen)
            // Errors here have ServiceDefinition removed; if that was the only error and no row
            // came back, Invalid falls back to the full list, so it is never empty.
            appointment != null && errors.isEmpty() ->
                WalkInPlan.WithAppointment(chosen, appointment)
            else -> WalkInPlan.Invalid(errors.ifEmpty { build.errors })
        }
    }

    /**
     * The provider's open slots for [item] on [date], delegating to the
     * engine's slot grid.
     */
    fun slots(
        item: SellItem,
        provider: Employee,
        date: LocalDate,
        now: OffsetDateTime,
        diary: DiaryContext,
    ): List<AvailabilitySlot> {
        // Start and end are set to now only to fill the template; the slot length comes from
        // durationMinutes.
        val template = ServiceAppointment(
            employeeId = provider.employeeId,
            productId = item.product.productId,
            serviceDefinitionId = item.definition?.serviceDefinitionId ?: EMPTY_UUID,
            startTime = now,
            endTime = now,
        )
        return ServiceAvailability.slots(
            template = template,
            date = date,
            durationMinutes = item.durationMinutes,
            schedules = diary.schedules,
            existing = diary.existing,
            zone = diary.zone,
            now = now,
            bufferOf = diary.bufferOf,
            capacity = item.definition?.maxConcurrent ?: 1,
        )
    }

    /**
     * Book a future row starting at [start] and check it against the diary;
     * a missing start is reported as [AppointmentValidationError.StartNotFuture].
     */
    fun book(
        item: SellItem,
        employee: Employee?,
        start: OffsetDateTime?,
        customerId: UUID,
        customerName: String,
        customerPhone: String,
        now: OffsetDateTime,
        diary: DiaryContext,
        newId: () -> UUID,
    ): BookingResult {
        // A null start returns at once, before the builder runs, so newId is not called.
        if (start == null) {
            return BookingResult(
                errors = listOf(com.garnevel.feature.service.AppointmentValidationError.StartNotFuture),
            )
        }
        // Without an employee the provider id is the empty id, and the builder decides on it.
        val build = BookingAppointmentBuilder.build(
            BookingAppointmentInput(
                customerId = customerId,
                customerName = customerName.trim(),
                customerPhone = customerPhone.trim(),
                serviceDefinitionId = item.definition?.serviceDefinitionId ?: EMPTY_UUID,
                productId = item.product.productId,
                providerId = employee?.employeeId ?: EMPTY_UUID,
                startTime = start,
                endTime = start.plusMinutes(item.durationMinutes.toLong()),
                duration = item.durationMinutes,
            ),
            now,
            newId,
        )
        // Builder errors end the booking here; the diary is checked only for a built row.
        val appointment = build.appointment ?: return BookingResult(errors = build.errors)
        return checked(appointment, item, diary)
    }

    /**
     * Re-book [previous] at [start]; an omitted [provider] keeps the
     * original one.
     */
    fun rebook(
        previous: ServiceAppointment,
        item: SellItem,
        start: OffsetDateTime?,
        provider: Employee?,
        now: OffsetDateTime,
        diary: DiaryContext,
        newId: () -> UUID,
    ): BookingResult {
        if (start == null) {
            return BookingResult(
                errors = listOf(com.garnevel.feature.service.AppointmentValidationError.StartNotFuture),
            )
        }
        // The end is start plus the item's duration, e.g. 14:30 plus 60 minutes gives 15:30.
        val build = RebookAppointmentBuilder.build(
            previous,
            start,
            start.plusMinutes(item.durationMinutes.toLong()),
            item.durationMinutes,
            null,
            now,
            // The picked provider, or the original one when none is picked.
            provider?.employeeId ?: previous.employeeId,
            newId,
        )
        val appointment = build.appointment ?: return BookingResult(errors = build.errors)
        return checked(appointment, item, diary)
    }

    /**
     * The shared conflict gate for the future-booking paths (rebook, book),
     * via the engine.
     */
    private fun checked(
        appointment: ServiceAppointment,
        item: SellItem,
        diary: DiaryContext,
    ): BookingResult {
        // The customer conflict gate keeps the engine's default here, unlike the walk-in dry run.
        val check = ServiceAvailability.check(
            draft = appointment,
            schedules = diary.schedules,
            existing = diary.existing,
            zone = diary.zone,
            bufferOf = diary.bufferOf,
            capacity = item.definition?.maxConcurrent ?: 1,
        )
        // A free check returns the row with no conflicts; otherwise only the conflicts are
        // returned and no row.
        return if (check.isFree) {
            BookingResult(appointment = appointment)
        } else {
            BookingResult(conflicts = check.conflicts)
        }
    }
}
