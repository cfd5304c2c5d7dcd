package com.garnevel.feature.waiter.di

import com.garnevel.core.model.Employee

/**
 * Upserts each given employee into the store, in list order.
 */
internal class RosterRefresh(private val storeEmployees: List<Employee>, private val container: WaiterContainer) {
    suspend fun run() = storeEmployees.forEach { container.employeeStore.upsert(it) }
}
