/*
 * Holds one staff schedule's JSON, keyed by its id and an employee id.
 */
package com.garnevel.core.data.db

public data class StaffScheduleMirror(
  public val staffScheduleId: String,
  public val employeeId: String,
  public val json: String,
)
