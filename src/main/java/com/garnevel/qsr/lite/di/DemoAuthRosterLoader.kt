package com.garnevel.qsr.lite.di

import com.garnevel.core.model.DemoRoster
import com.garnevel.core.model.DemoRosterRow

/**
 * Roster loader for the auth gate: only supervisors when [supervisorOnly] is set, otherwise
 * every employee.
 */
internal class DemoAuthRosterLoader(
    private val container: AppContainer,
    private val supervisorOnly: Boolean,
) {
    /**
     * Reads every stored employee on each call; the flag only picks which DemoRoster builder
     * filters them.
     */
    suspend fun load(): List<DemoRosterRow> {
        val employees = container.employeeStore.all()
        return if (supervisorOnly) DemoRoster.forSupervisors(employees) else DemoRoster.forAnyone(employees)
    }
}
