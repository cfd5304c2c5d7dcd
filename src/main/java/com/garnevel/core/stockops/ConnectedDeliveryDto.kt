package com.garnevel.core.stockops

import java.util.UUID

/**
 * A connected consignment delivery and its lines.
 */
data class ConnectedDeliveryDto(
  val deliveryId: UUID,
  val connectionId: UUID,
  val accountNo: String,
  val deliveryRevision: Long,
  val deliveryRevisionId: UUID,
  val status: String,
  val displayName: String,
  val updatedAt: String,
  val lines: List<ConnectedDeliveryLineDto>,
)
