package com.garnevel.shelf.net

import java.util.UUID

/** Result of resolving a scanned code. */
data class ScanResult(
    val code: String,
    val kind: ScanKind,
    val locationCode: String?,
    val placementId: UUID?,
    val productId: UUID?,
    val productName: String?,
    val placements: List<ShelfBalance>,
    val packSize: Int?,
)
