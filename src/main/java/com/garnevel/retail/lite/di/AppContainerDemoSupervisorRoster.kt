/*
 * Supplies a suspending function that builds supervisor demo roster rows from every employee
 * currently in the container's store.
 */
package com.garnevel.retail.lite.di

import com.garnevel.core.model.DemoRoster
import com.garnevel.core.model.DemoRosterRow

import kotlinx.coroutines.CoroutineScope

internal class AppContainerDemoSupervisorRoster(private val container: AppContainer) : suspend (CoroutineScope) -> List<DemoRosterRow> {
    override suspend fun invoke(scope: CoroutineScope): List<DemoRosterRow> = DemoRoster.forSupervisors(container.employeeStore.all())
}
