package com.garnevel.feature.waiter.di

import com.garnevel.core.model.Employee
import com.garnevel.feature.waiter.domain.employeesRetiredBy
import com.garnevel.feature.waiter.net.EmployeeClient

/** Stores the cached employees retired by the remote list of discontinued employees */
internal class RosterMerge(
    private val cached: List<Employee>,
    private val client: EmployeeClient,
    private val container: WaiterContainer,
) {
    suspend fun run() {
        // getOrThrow aborts on a failed remote call before anything is stored.
        val retired = client.listDiscontinued().getOrThrow()
        // A failure midway leaves the earlier upserts stored.
        employeesRetiredBy(cached, retired).forEach { container.employeeStore.upsert(it) }
    }
}
