package com.garnevel.core.stockops

import java.util.UUID

/**
 * Every field except registerVendorBarcode must be supplied by the caller.
 */
data class ConnectedMappingReplaceRequest(
    val operationId: UUID,
    val accountNo: String,
    val connectionId: UUID,
    val vendorProductId: UUID,
    val productId: UUID,
    val reason: String,
    // Default-on; callers can still opt out explicitly.
    val registerVendorBarcode: Boolean = true,
)
