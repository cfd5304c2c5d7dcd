/*
 * Reads every stored employee and hands them to the supervisor roster helper to build demo roster
 * rows.
 */
package com.garnevel.coffee.lite.di

import com.garnevel.core.model.DemoRoster
import com.garnevel.core.model.DemoRosterRow

/** Demo roster rows for supervisors only. */
class DemoSupervisorRosterLoader(private val container: AppContainer) {
    suspend fun load(): List<DemoRosterRow> =
        DemoRoster.forSupervisors(container.employeeStore.all())
}
