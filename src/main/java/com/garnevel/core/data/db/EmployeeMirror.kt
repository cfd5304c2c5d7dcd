package com.garnevel.core.data.db

/**
 * Name and Pin are nullable; Pin is the key for EmployeeMirrorQueries.selectByPin.
 */
data class EmployeeMirror(
    val EmployeeId: String,
    val Json: String,
    val Name: String?,
    val Pin: String?,
)
