package com.garnevel.core.data.db

/**
 * Json is kept as raw text; nothing here parses or checks it.
 */
public data class ShoppingVoucherServerRecord(
  public val Scope: String,
  public val Entity: String,
  public val EntityId: String,
  public val Json: String,
)
