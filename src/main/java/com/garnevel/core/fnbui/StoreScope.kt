package com.garnevel.core.fnbui

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Employee
import java.util.UUID

/**
 * Employees who may act at [storeId]: those stamped with that store plus unstamped rows
 * (an empty store id). A null or empty [storeId] keeps every row.
 */
fun employeesForStore(employees: List<Employee>, storeId: UUID?): List<Employee> =
    if (storeId == null || storeId == EMPTY_UUID) employees
    else employees.filter { it.storeId == storeId || it.storeId == EMPTY_UUID }
