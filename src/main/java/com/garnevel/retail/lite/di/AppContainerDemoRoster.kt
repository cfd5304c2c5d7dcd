/*
 * Supplies a suspending function that turns the container's current employee list into demo roster
 * rows for anyone.
 */
package com.garnevel.retail.lite.di

import com.garnevel.core.model.DemoRoster
import com.garnevel.core.model.DemoRosterRow

import kotlinx.coroutines.CoroutineScope

// Isolated implementations of named bridge lambdas from AppContainer.
internal class AppContainerDemoRoster(private val container: AppContainer) : suspend (CoroutineScope) -> List<DemoRosterRow> {
    /**
     * The employee store is read anew on every call.
     */
    override suspend fun invoke(scope: CoroutineScope): List<DemoRosterRow> = DemoRoster.forAnyone(container.employeeStore.all())
}
