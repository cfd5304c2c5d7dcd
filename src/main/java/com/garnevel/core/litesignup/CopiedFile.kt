package com.garnevel.core.litesignup

/** Metadata for a copied file. */
internal data class CopiedFile(
    val name: String,
    val path: String,
    val bytes: Long,
    val contentType: String?,
)
