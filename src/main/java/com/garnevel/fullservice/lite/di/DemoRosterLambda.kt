/*
 * Exposes the employee roster as a suspend function object that returns every stored employee
 * passed through DemoRoster.forAnyone.
 */
package com.garnevel.fullservice.lite.di

import com.garnevel.core.model.DemoRoster
import com.garnevel.core.model.DemoRosterRow
import kotlinx.coroutines.CoroutineScope

internal class DemoRosterLambda(private val container: AppContainer) : suspend (CoroutineScope) -> List<DemoRosterRow> {
    override suspend fun invoke(scope: CoroutineScope): List<DemoRosterRow> {
        return DemoRoster.forAnyone(container.employeeStore.all())
    }
}
