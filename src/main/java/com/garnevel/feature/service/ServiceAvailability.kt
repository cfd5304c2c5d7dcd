package com.garnevel.feature.service

import com.garnevel.core.model.AppointmentStatus
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.ScheduleBreak
import com.garnevel.core.model.ScheduleType
import com.garnevel.core.model.ServiceAppointment
import com.garnevel.core.model.StaffSchedule
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID

object ServiceAvailability {

    /** Statuses that free the chair — a no-show or completion gives the time back. */
    private val RELEASED =
        setOf(AppointmentStatus.Cancelled, AppointmentStatus.NoShow, AppointmentStatus.Completed)

    /**
     * The minutes a practitioner works on a given date: the day's applicable
     * schedule (a one-off override wins over the weekly recurring block) minus
     * its recorded breaks. Empty when they are on leave or off for the day.
     */
    fun workingIntervals(
        schedules: List<StaffSchedule>,
        date: LocalDate
    ): List<WorkingInterval> {
        // A leave row anywhere for the date kills the day, whatever else says so.
        if (schedules.any { it.scheduleType == ScheduleType.Leave && it.specificDate == date }) {
            return emptyList()
        }

        // A single override row for the date replaces the whole recurring week, even one marked
        // unavailable. The isAvailable filter runs after this choice, so an unavailable override
        // still leaves the day empty.
        val override = schedules.filter {
            it.scheduleType == ScheduleType.Override && it.specificDate == date
        }
        // DayOfWeek.value: Monday = 1 … Sunday = 7; Sunday becomes 0 here.
        val dow = date.dayOfWeek.value % 7

        // A recurring row with a null dayOfWeek applies every day. Rows whose end is not after
        // their start are dropped rather than treated as spanning midnight.
        val applicable = override
            .ifEmpty { schedules.filter { it.scheduleType == ScheduleType.Recurring && (it.dayOfWeek == null || it.dayOfWeek == dow) } }
            .filter { it.isAvailable && it.endTime.isAfter(it.startTime) }

        val blocks = applicable.flatMap { s ->
            val breaks = s.breaks.filter { it.end.isAfter(it.start) }
            // Each break is cut from every slice left by the breaks before it. Breaks with end at
            // or before start are ignored.
            breaks.fold(listOf(WorkingInterval(s.startTime, s.endTime))) { slices, gap ->
                slices.flatMap { cut(it, gap) }
            }
        }
        return merge(blocks)
    }

    private fun cut(piece: WorkingInterval, gap: ScheduleBreak): List<WorkingInterval> {
        // A break that only touches the piece's edge, such as 12:00–13:00 against 09:00–12:00,
        // cuts nothing.
        if (!gap.end.isAfter(piece.start) || !gap.start.isBefore(piece.end)) return listOf(piece)
        val kept = mutableListOf<WorkingInterval>()
        // A break covering the whole piece keeps neither side and removes it.
        if (gap.start.isAfter(piece.start)) kept += WorkingInterval(piece.start, gap.start)
        if (gap.end.isBefore(piece.end)) kept += WorkingInterval(gap.end, piece.end)
        return kept
    }

    private fun merge(intervals: List<WorkingInterval>): List<WorkingInterval> {
        val out = mutableListOf<WorkingInterval>()
        for (i in intervals.sortedBy { it.start }) {
            val last = out.lastOrNull()
            // The comparison is strict, so touching blocks join: 09:00–12:00 and 12:00–17:00
            // become 09:00–17:00.
            if (last == null || i.start.isAfter(last.end)) out += i
            else out[out.lastIndex] = WorkingInterval(last.start, maxOf(last.end, i.end))
        }
        return out
    }

    /**
     * Clash detection for one practitioner:
     *  - work window (must sit wholly inside a working interval, in clinic time),
     *    checked only when [checkWorkingHours] is set and they have a schedule;
     *  - overlap with a live booking, buffers included on both sides;
     *  - capacity — how many overlapping bookings the practitioner can take at once.
     */
    fun check(
        draft: ServiceAppointment,
        schedules: List<StaffSchedule>,
        existing: List<ServiceAppointment>,
        zone: ZoneId,
        bufferOf: (UUID?) -> Int,
        capacity: Int = 1,
        checkWorkingHours: Boolean = true
    ): AvailabilityResult {
        val unassigned = draft.employeeId == EMPTY_UUID
        // With no practitioner there is nothing to clash with, so there are no conflicts and no
        // intervals.
        if (unassigned) return AvailabilityResult()

        if (!draft.endTime.isAfter(draft.startTime)) {
            // An empty or reversed window is reported alone; the other checks would be
            // meaningless.
            return AvailabilityResult(conflicts = listOf(AvailabilityConflict.EmptyWindow))
        }

        val conflicts = mutableListOf<AvailabilityConflict>()
        // A negative buffer counts as zero. The buffer only extends the end: 10:00–11:00 with 15
        // minutes occupies until 11:15.
        val buffer = bufferOf(draft.serviceDefinitionId).coerceAtLeast(0).toLong()
        val drafted = draft.startTime.toInstant()
        val draftedEnd = draft.endTime.toInstant().plusSeconds(buffer * 60)

        val date = drafted.atZone(zone).toLocalDate()
        val theirSchedule = schedules.filter { it.employeeId == draft.employeeId }
        val workable = workingIntervals(theirSchedule, date)

        // A practitioner with no schedule rows at all is never held to working hours.
        if (checkWorkingHours && theirSchedule.isNotEmpty()) {
            if (workable.isEmpty()) {
                conflicts += AvailabilityConflict.NotWorking
            } else {
                val begin: LocalTime = drafted.atZone(zone).toLocalTime()
                val finish: LocalTime = draftedEnd.atZone(zone).toLocalTime()
                // Times are compared as LocalTime, so a window that runs past midnight with its
                // buffer would wrap. Such a window is rejected outright.
                val endsSameDay = draftedEnd.atZone(zone).toLocalDate() == date
                val inside = endsSameDay && workable.any { !begin.isBefore(it.start) && !finish.isAfter(it.end) }
                if (!inside) conflicts += AvailabilityConflict.OutsideWorkingHours
            }
        }

        var overlapping = 0
        for (other in existing) {
            // The draft's own stored copy is skipped, so re-checking an edited booking does not
            // clash with itself.
            if (other.serviceAppointmentId == draft.serviceAppointmentId) continue
            if (other.employeeId != draft.employeeId) continue
            if (other.status in RELEASED) continue
            // Windows are half-open: a booking that starts exactly at the drafted end, buffer
            // included, does not clash.
            val clash = other.startTime.toInstant().isBefore(draftedEnd) &&
                other.endTime.toInstant()
                    .plusSeconds(bufferOf(other.serviceDefinitionId).coerceAtLeast(0).toLong() * 60)
                    .isAfter(drafted)
            if (clash) overlapping++
        }
        // Capacity below 1 counts as 1. With capacity 2, one overlapping booking passes and two
        // make the practitioner busy.
        if (overlapping >= capacity.coerceAtLeast(1)) {
            conflicts += AvailabilityConflict.ProviderBusy
        }

        return AvailabilityResult(conflicts, workable, overlapping)
    }

    /**
     * Every start after [now] for [durationMinutes] on [date], stepped [stepMinutes]
     * apart, each flagged with whatever would stand in the way.
     */
    fun slots(
        template: ServiceAppointment,
        date: LocalDate,
        durationMinutes: Int,
        schedules: List<StaffSchedule>,
        existing: List<ServiceAppointment>,
        zone: ZoneId,
        now: OffsetDateTime,
        bufferOf: (UUID?) -> Int,
        capacity: Int = 1,
        stepMinutes: Int = 30,
        fallbackHours: WorkingInterval = WorkingInterval(LocalTime.of(8, 0), LocalTime.of(22, 0))
    ): List<AvailabilitySlot> {
        if (durationMinutes <= 0 || stepMinutes <= 0) return emptyList()

        val theirSchedule = schedules.filter { it.employeeId == template.employeeId }
        // Without schedule rows, fallbackHours bound the slots, and check then skips the
        // working-hours test.
        val workable = if (theirSchedule.isEmpty()) listOf(fallbackHours)
        else workingIntervals(theirSchedule, date)

        val out = mutableListOf<AvailabilitySlot>()
        for (interval in workable) {
            var start = interval.start
            val dayEnd = date.atTime(interval.end).atZone(zone).toOffsetDateTime()
            while (true) {
                val begin = date.atTime(start).atZone(zone).toOffsetDateTime()
                val end = begin.plusMinutes(durationMinutes.toLong())
                // Only the service itself has to fit the interval here. A buffer that runs past
                // the end is flagged by check as OutsideWorkingHours.
                if (end.isAfter(dayEnd)) break
                // Starts at or before now are dropped but still stepped past, so the grid stays
                // aligned to the interval start.
                if (begin.isAfter(now)) {
                    val candidate = template.copy(
                        startTime = begin,
                        endTime = end,
                        duration = durationMinutes
                    )
                    val found = check(
                        candidate, schedules, existing, zone, bufferOf, capacity
                    ).conflicts
                    out += AvailabilitySlot(begin, end, found)
                }
                val previous = start
                start = previous.plusMinutes(stepMinutes.toLong())
                // LocalTime wraps at midnight; stop instead of starting over.
                if (!start.isAfter(previous)) break
            }
        }
        return out
    }
}
