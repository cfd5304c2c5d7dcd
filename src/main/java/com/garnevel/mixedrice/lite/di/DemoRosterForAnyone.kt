package com.garnevel.mixedrice.lite.di

import com.garnevel.core.model.DemoRoster
import com.garnevel.core.model.DemoRosterRow

/** Demo roster built from every stored employee. */
class DemoRosterForAnyone(private val app: AppContainer) {
    /**
     * Each call reads all stored employees again; nothing is cached here.
     */
    suspend operator fun invoke(): List<DemoRosterRow> =
        DemoRoster.forAnyone(app.employeeStore.all())
}
