package com.garnevel.core.data.db

/**
 * Unlike ShoppingVoucherPending, AuthorizationJson here is never null.
 */
public data class ShoppingVoucherCompletion(
  public val OperationId: String,
  public val Scope: String,
  public val RequestJson: String,
  public val PreparedJson: String,
  public val AuthorizationJson: String,
)
