/*
 * Row value holding an employee's JSON with nullable name and PIN columns.
 */
package com.garnevel.core.data.db

data class EmployeeMirror(
    val employeeId: String,
    val json: String,
    val name: String?,
    val pin: String?,
)
