package com.garnevel.core.model

import java.util.UUID

/** A discontinued supplier and the name to show for it. */
data class PassThroughInactiveSupplier(
    val supplierId: UUID,
    val name: String = "",
)
