package com.garnevel.core.stockops

/** Typed result of a supplier fetch, carrying an error message on failure. */
data class SuppliersResult(
    val success: Boolean,
    val error: String?,
    val suppliers: List<SupplierOption>,
)
