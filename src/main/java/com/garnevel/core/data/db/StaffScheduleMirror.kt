package com.garnevel.core.data.db

/**
 * The schedule body stays as raw Json text next to its two ids.
 */
public data class StaffScheduleMirror(
  public val StaffScheduleId: String,
  public val EmployeeId: String,
  public val Json: String,
)
