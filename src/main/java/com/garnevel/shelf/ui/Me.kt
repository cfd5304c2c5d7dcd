/*
 * Holds an employee's UUID and name as an immutable value compared by both fields.
 */
package com.garnevel.shelf.ui

import java.util.UUID

data class Me(val employeeId: UUID, val name: String)
