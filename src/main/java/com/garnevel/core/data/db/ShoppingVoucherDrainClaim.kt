/*
 * Pairs an operation id with the outbox row id it claims.
 */
package com.garnevel.core.data.db

public data class ShoppingVoucherDrainClaim(
  public val operationId: String,
  public val outboxId: Long,
)
