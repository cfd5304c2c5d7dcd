/*
 * Schedule entry for one employee with a time window, availability flag, type, note and breaks;
 * every field has a default.
 */
package com.garnevel.core.model

import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID

data class StaffSchedule(
    val staffScheduleId: UUID = EMPTY_UUID,
    val employeeId: UUID = EMPTY_UUID,
    val dayOfWeek: Int? = null,
    val specificDate: LocalDate? = null,
    val startTime: LocalTime = LocalTime.MIDNIGHT,
    val endTime: LocalTime = LocalTime.MIDNIGHT,
    val isAvailable: Boolean = true,
    val scheduleType: ScheduleType = ScheduleType.Recurring,
    val note: String? = null,
    val breaks: List<ScheduleBreak> = emptyList(),
)
