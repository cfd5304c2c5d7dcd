/*
 * Carries one nullable Long value, the single column of a query row.
 */
package com.garnevel.core.data.db

public data class LastDrainClaimForEntities(
  public val MAX: Long?,
)
