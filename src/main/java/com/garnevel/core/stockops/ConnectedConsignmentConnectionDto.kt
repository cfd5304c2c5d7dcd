package com.garnevel.core.stockops

import java.util.UUID

/** A consignment connection between a store and a vendor. */
data class ConnectedConsignmentConnectionDto(
  val connectionId: UUID,
  val storeId: UUID,
  val vendorName: String,
  val status: String,
)
