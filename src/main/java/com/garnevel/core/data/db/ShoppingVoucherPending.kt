/*
 * A pending voucher operation whose authorization JSON may still be null; localComplete is a Long.
 */
package com.garnevel.core.data.db

public data class ShoppingVoucherPending(
  public val scope: String,
  public val operationId: String,
  public val requestJson: String,
  public val preparedJson: String,
  public val authorizationJson: String?,
  public val localComplete: Long,
)
