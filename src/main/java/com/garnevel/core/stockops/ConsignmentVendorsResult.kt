package com.garnevel.core.stockops

/** Result of loading consignment vendors. */
data class ConsignmentVendorsResult(
    val success: Boolean,
    val error: String?,
    val vendors: List<ConsignmentVendorDto>,
)
