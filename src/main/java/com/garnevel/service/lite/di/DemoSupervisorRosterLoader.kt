/*
 * Builds demo roster rows from the employee store, leaving supervisor selection to
 * DemoRoster.forSupervisors.
 */
package com.garnevel.service.lite.di

import com.garnevel.core.model.DemoRoster
import com.garnevel.core.model.DemoRosterRow

// Demo roster limited to supervisors.
internal class DemoSupervisorRosterLoader(private val container: AppContainer) {
    /**
     * Calls employeeStore.all() anew on every invocation, and nothing is cached here.
     */
    suspend operator fun invoke(): List<DemoRosterRow> =
        DemoRoster.forSupervisors(container.employeeStore.all())
}
