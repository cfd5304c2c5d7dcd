/*
 * Holds appointment policies on the device as JSON payloads keyed by policy id. Values are written
 * through upsert and read back as the full decoded list, and only code in the same module can
 * delete them.
 */
package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.AppointmentPolicy
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/** On-device copy of the appointment policies. */
class AppointmentPolicyStore(db: GarneVelDatabase) {
    /**
     * Uses the same service mirror queries as the appointment deposit store.
     */
    private val q = db.serviceMirrorQueries

    /**
     * Stored under the policy id's string form, which delete also uses to find the row.
     */
    fun upsert(value: AppointmentPolicy): QueryResult<Long> =
        q.upsertAppointmentPolicy(
            appointmentPolicyId = value.appointmentPolicyId.toString(),
            payload = JsonCodec.encodeAppointmentPolicy(value),
        )

    /** Every stored policy. */
    fun all(): List<AppointmentPolicy> =
        q.selectAppointmentPolicies().executeAsList().map(JsonCodec::decodeAppointmentPolicy)

    /** Deletes a stored policy. */
    internal fun delete(id: UUID): QueryResult<Long> = q.deleteAppointmentPolicy(id.toString())
}
