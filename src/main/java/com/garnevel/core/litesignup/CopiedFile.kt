package com.garnevel.core.litesignup

/** Metadata for a copied file. */
data class CopiedFile(
    val name: String,
    val path: String,
    val bytes: Long,
    val contentType: String?,
)
