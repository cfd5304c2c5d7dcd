/*
 * Membership tier row: id, JSON, optional code and name, discontinued flag.
 */
package com.garnevel.core.data.db

public data class MembershipTierMirror(
  public val membershipTierId: String,
  public val json: String,
  public val code: String?,
  public val name: String?,
  public val isDiscontinued: Long,
)
