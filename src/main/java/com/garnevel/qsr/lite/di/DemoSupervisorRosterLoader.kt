package com.garnevel.qsr.lite.di

import com.garnevel.core.model.DemoRoster
import com.garnevel.core.model.DemoRosterRow

/** Loads the demo roster of the stored employees that are supervisors. */
internal class DemoSupervisorRosterLoader(private val container: AppContainer) {
    /**
     * Reads all employees each call and leaves the supervisor filtering to DemoRoster.
     */
    suspend fun load(): List<DemoRosterRow> = DemoRoster.forSupervisors(container.employeeStore.all())
}
