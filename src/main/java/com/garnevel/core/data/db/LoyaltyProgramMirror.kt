/*
 * Row pairing a loyalty program id with its JSON and a Long discontinued flag.
 */
package com.garnevel.core.data.db

public data class LoyaltyProgramMirror(
  public val loyaltyProgramId: String,
  public val json: String,
  public val isDiscontinued: Long,
)
