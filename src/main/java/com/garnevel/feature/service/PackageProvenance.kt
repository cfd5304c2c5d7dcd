package com.garnevel.feature.service

import java.math.BigDecimal
import java.util.UUID

/** Package identity and the service's pre-package price. */
data class PackageProvenance(
    val balanceId: UUID,
    val packageId: UUID,
    val originalUnitPrice: BigDecimal,
)
