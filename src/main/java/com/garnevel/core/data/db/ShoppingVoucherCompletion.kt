/*
 * Carries a completed voucher operation's id, scope, and request, prepared and authorization JSON.
 */
package com.garnevel.core.data.db

public data class ShoppingVoucherCompletion(
  public val operationId: String,
  public val scope: String,
  public val requestJson: String,
  public val preparedJson: String,
  public val authorizationJson: String,
)
