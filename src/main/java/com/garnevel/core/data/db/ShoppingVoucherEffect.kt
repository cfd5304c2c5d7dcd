/*
 * Records the state string for one effect id within a scope.
 */
package com.garnevel.core.data.db

public data class ShoppingVoucherEffect(
  public val scope: String,
  public val effectId: String,
  public val state: String,
)
