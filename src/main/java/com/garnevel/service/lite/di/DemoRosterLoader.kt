package com.garnevel.service.lite.di

import com.garnevel.core.model.DemoRoster
import com.garnevel.core.model.DemoRosterRow

// Demo roster built from every stored employee.
internal class DemoRosterLoader(private val container: AppContainer) {
    /**
     * Queries the store on every call, so the roster tracks current employees.
     */
    suspend operator fun invoke(): List<DemoRosterRow> =
        DemoRoster.forAnyone(container.employeeStore.all())
}
