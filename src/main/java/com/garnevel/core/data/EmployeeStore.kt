package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.Employee
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/** Offline employee roster + PIN login. */
class EmployeeStore(db: GarneVelDatabase) {
    private val q = db.employeeMirrorQueries
    private val settings = db.settingMirrorQueries

    /** The roster is usable when it has employees and no refresh is left pending. */
    fun hasUsableRoster(): Boolean =
        count() > 0 && settings.selectByKey(ROSTER_KEY).executeAsOneOrNull()?.settingValue.let { value ->
            value == null || value == "complete"
        }

    /** Mark a refresh pending only when no usable roster exists, so a usable roster stays usable. */
    fun beginRosterRefresh() {
        // A missing setting counts as complete, so only "pending" or an empty roster lets this
        // write "pending".
        if (!hasUsableRoster()) {
            settings.upsert(ROSTER_ID, ROSTER_KEY, "pending")
        }
    }

    fun markRosterComplete() {
        // An empty roster is never marked complete.
        if (count() > 0) settings.upsert(ROSTER_ID, ROSTER_KEY, "complete")
    }

    /** Publish one complete page as a unit so a mid-persist failure cannot become "complete". */
    fun publishRoster(employees: List<Employee>) {
        q.transaction {
            employees.forEach(::upsert)
            // An empty page writes nothing and leaves the roster setting as it was.
            if (employees.isNotEmpty()) markRosterComplete()
        }
    }

    fun upsert(e: Employee) {
        q.upsert(
            id = e.employeeId.toString(),
            json = JsonCodec.encodeEmployee(e),
            name = e.name,
            pin = e.pin,
        )
    }

    /**
     * executeAsOneOrNull throws if more than one employee shares the PIN.
     */
    fun findByPin(pin: String): Employee? =
        q.selectByPin(pin).executeAsOneOrNull()?.let { JsonCodec.decodeEmployee(it) }

    fun all(): List<Employee> =
        q.selectAll().executeAsList().map { JsonCodec.decodeEmployee(it) }

    fun count(): Long = q.countAll().executeAsOne()

    /** Deletes stored employees whose ids parse as UUIDs but are not in [keepIds]. */
    fun pruneMissing(keepIds: Collection<UUID>): Int {
        // An empty keep set deletes nothing instead of removing every employee.
        if (keepIds.isEmpty()) return 0
        val keep = keepIds.toHashSet()
        // Ids that do not parse as UUIDs are never deleted.
        val ids = q.selectAllIds().executeAsList()
            .filter { id ->
                runCatching { UUID.fromString(id) }.getOrNull()?.let { !keep.contains(it) } ?: false
            }
        if (ids.isEmpty()) return 0
        q.transaction {
            ids.forEach { q.deleteById(it) }
        }
        return ids.size
    }

    private companion object {
        const val ROSTER_KEY = "device.employee-roster-complete"
        /**
         * A name-based UUID from the key gives the same id on every run, so each upsert replaces
         * one settings row.
         */
        val ROSTER_ID: String = UUID.nameUUIDFromBytes(ROSTER_KEY.toByteArray(Charsets.UTF_8)).toString()
    }
}
