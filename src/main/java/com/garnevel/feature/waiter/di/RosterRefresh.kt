/*
 * Upserts every employee in the given list into the container's employee store, in order.
 */
package com.garnevel.feature.waiter.di

import com.garnevel.core.model.Employee

internal class RosterRefresh(private val mine: List<Employee>, private val container: WaiterContainer) {
    suspend fun run() = mine.forEach { container.employeeStore.upsert(it) }
}
