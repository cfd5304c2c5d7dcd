/*
 * Suspend function object that reads all employees from the container's employee store and returns
 * the rows DemoRoster.forSupervisors builds from them.
 */
package com.garnevel.fullservice.lite.di

import com.garnevel.core.model.DemoRoster
import com.garnevel.core.model.DemoRosterRow
import kotlinx.coroutines.CoroutineScope

internal class DemoSupervisorRosterLambda(private val container: AppContainer) : suspend (CoroutineScope) -> List<DemoRosterRow> {
    override suspend fun invoke(scope: CoroutineScope): List<DemoRosterRow> {
        return DemoRoster.forSupervisors(container.employeeStore.all())
    }
}
