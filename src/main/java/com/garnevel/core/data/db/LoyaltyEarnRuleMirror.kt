/*
 * Row holding a loyalty earn rule's id, its JSON and a Long discontinued flag.
 */
package com.garnevel.core.data.db

public data class LoyaltyEarnRuleMirror(
  public val loyaltyEarnRuleId: String,
  public val json: String,
  public val isDiscontinued: Long,
)
