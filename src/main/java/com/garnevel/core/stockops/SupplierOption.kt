package com.garnevel.core.stockops

import java.util.UUID

/**
 * A selectable supplier, keyed by its supplier GUID; `code` is an optional
 * secondary line.
 */
data class SupplierOption(
    val supplierId: UUID,
    val name: String,
    val code: String = "",
)
