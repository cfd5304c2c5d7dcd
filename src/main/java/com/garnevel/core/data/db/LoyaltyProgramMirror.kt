package com.garnevel.core.data.db

/**
 * IsDiscontinued is numeric because SQLite has no boolean column type.
 */
public data class LoyaltyProgramMirror(
  public val LoyaltyProgramId: String,
  public val Json: String,
  public val IsDiscontinued: Long,
)
