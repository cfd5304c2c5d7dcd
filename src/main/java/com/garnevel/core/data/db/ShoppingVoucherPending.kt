package com.garnevel.core.data.db

/**
 * AuthorizationJson may be null here; LocalComplete is stored as a Long, not a Boolean.
 */
public data class ShoppingVoucherPending(
  public val Scope: String,
  public val OperationId: String,
  public val RequestJson: String,
  public val PreparedJson: String,
  public val AuthorizationJson: String?,
  public val LocalComplete: Long,
)
