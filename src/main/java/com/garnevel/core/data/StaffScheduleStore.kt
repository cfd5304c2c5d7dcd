/*
 * Stores each StaffSchedule as JSON text through the generated ServiceMirrorQueries, with the
 * schedule id and employee id saved as UUID strings beside it. Reads decode every returned row
 * back through JsonCodec.
 */
package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.ServiceMirrorQueries
import com.garnevel.core.model.StaffSchedule
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

class StaffScheduleStore(private val db: GarneVelDatabase) {
    private val q: ServiceMirrorQueries = db.serviceMirrorQueries
    fun upsert(value: StaffSchedule) { q.upsertStaffSchedule(value.staffScheduleId.toString(), value.employeeId.toString(), JsonCodec.encodeStaffSchedule(value)) }
    fun all(): List<StaffSchedule> = q.selectStaffSchedules().executeAsList().map(JsonCodec::decodeStaffSchedule)
    fun forEmployee(employeeId: UUID): List<StaffSchedule> = q.selectStaffSchedulesForEmployee(employeeId.toString()).executeAsList().map(JsonCodec::decodeStaffSchedule)
    /**
     * Deleting and re-inserting inside one db.transaction means that if any upsert throws, the
     * whole transaction rolls back and the previous schedules remain.
     */
    fun replaceAll(values: List<StaffSchedule>) = db.transaction { q.deleteAllStaffSchedules(); values.forEach(::upsert) }
    internal fun delete(id: UUID): QueryResult<Long> = q.deleteStaffSchedule(id.toString())
}
