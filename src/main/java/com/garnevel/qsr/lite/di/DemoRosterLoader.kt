package com.garnevel.qsr.lite.di

import com.garnevel.core.model.DemoRoster
import com.garnevel.core.model.DemoRosterRow

/** Loads the demo roster built from every stored employee. */
internal class DemoRosterLoader(private val container: AppContainer) {
    /**
     * Rebuilt from the store on every call; nothing is cached between loads.
     */
    suspend fun load(): List<DemoRosterRow> = DemoRoster.forAnyone(container.employeeStore.all())
}
