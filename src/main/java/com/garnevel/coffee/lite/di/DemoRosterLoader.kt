package com.garnevel.coffee.lite.di

import com.garnevel.core.model.DemoRoster
import com.garnevel.core.model.DemoRosterRow

/** Demo roster rows built from all stored employees. */
class DemoRosterLoader(private val container: AppContainer) {
    /**
     * Reads every stored employee on each call; nothing is cached here.
     */
    suspend fun load(): List<DemoRosterRow> = DemoRoster.forAnyone(container.employeeStore.all())
}
