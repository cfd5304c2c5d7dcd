package com.garnevel.core.data.db

/**
 * IsDiscontinued is a SQLite integer. Code and Name may be NULL, while Json is always present.
 */
public data class MembershipTierMirror(
  public val MembershipTierId: String,
  public val Json: String,
  public val Code: String?,
  public val Name: String?,
  public val IsDiscontinued: Long,
)
