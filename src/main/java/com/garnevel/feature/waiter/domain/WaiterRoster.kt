package com.garnevel.feature.waiter.domain

import com.garnevel.core.fnbui.employeesForStore
import com.garnevel.core.model.Employee
import java.util.UUID

/**
 * Resolves a PIN against employees: the first non-discontinued employee with that PIN that
 * [employeesForStore] keeps for [storeId], or null when none matches.
 */
fun resolveWaiterPin(roster: List<Employee>, pin: String, storeId: UUID?): Employee? =
    employeesForStore(roster.filter { it.pin == pin && !it.isDiscontinued }, storeId).firstOrNull()

/**
 * Returns every local employee that is not yet discontinued but whose id appears among [leavers],
 * copied with the discontinued flag set.
 */
fun employeesRetiredBy(
    local: List<Employee>,
    leavers: List<Employee>,
): List<Employee> {
    // A hash set keeps each membership check constant-time; duplicate leaver ids collapse
    // harmlessly.
    val retiredIds = leavers.map { it.employeeId }.toHashSet()
    // Already-discontinued employees are skipped, so only newly retired ones come back.
    return local
        .filter { !it.isDiscontinued && it.employeeId in retiredIds }
        .map { it.copy(isDiscontinued = true) }
}
