/*
 * Holds one LoyaltyProgramPointMirror row: point id, JSON and ticket id.
 */
package com.garnevel.core.data.db

public data class LoyaltyProgramPointMirror(
  public val loyaltyProgramPointId: String,
  public val json: String,
  public val ticketId: String,
)
