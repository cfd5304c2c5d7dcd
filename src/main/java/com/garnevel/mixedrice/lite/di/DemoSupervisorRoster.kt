package com.garnevel.mixedrice.lite.di

import com.garnevel.core.model.DemoRoster
import com.garnevel.core.model.DemoRosterRow

/// Demo roster limited to supervisors, built from the stored employees.
class DemoSupervisorRoster(private val app: AppContainer) {
    /**
     * The store returns everyone; DemoRoster.forSupervisors does the supervisor filtering.
     */
    suspend operator fun invoke(): List<DemoRosterRow> =
        DemoRoster.forSupervisors(app.employeeStore.all())
}
