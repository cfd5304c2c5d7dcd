package com.garnevel.service.lite.domain

import com.garnevel.core.model.ServiceAppointment
import com.garnevel.core.model.StaffSchedule

import java.time.ZoneId
import java.util.UUID

/**
 * The diary snapshot the planner conflict-checks against, passed *in*
 * (never read here).
 */
data class DiaryContext(
    val schedules: List<StaffSchedule>,
    val existing: List<ServiceAppointment>,
    val zone: ZoneId,
    /** Buffer minutes looked up by id. */
    val bufferOf: (UUID?) -> Int,
)
