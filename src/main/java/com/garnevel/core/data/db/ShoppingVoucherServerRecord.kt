/*
 * Holds one entity's JSON record, keyed by scope, entity name and id.
 */
package com.garnevel.core.data.db

public data class ShoppingVoucherServerRecord(
  public val scope: String,
  public val entity: String,
  public val entityId: String,
  public val json: String,
)
