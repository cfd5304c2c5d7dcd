package com.garnevel.core.stockops

/**
 * Outcome of listing connected deliveries: whether it succeeded, an optional error, and the deliveries.
 */
data class ConnectedDeliveryListResult(
  val success: Boolean,
  val error: String?,
  val deliveries: List<ConnectedDeliveryDto>,
)
