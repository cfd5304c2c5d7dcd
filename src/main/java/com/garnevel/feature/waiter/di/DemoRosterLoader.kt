package com.garnevel.feature.waiter.di

import com.garnevel.core.fnbui.employeesForStore
import com.garnevel.core.model.DemoRoster

/** Provides the demo roster rows for the store's cached employees */
internal class DemoRosterLoader(private val container: WaiterContainer) {

    /** Provides the demo rows */
    suspend fun load() = DemoRoster.forAnyone(employeesForStore(container.employeeStore.all(), container.requestContext.storeId))
}
