/*
 * A headline with optional detail text; detail defaults to null.
 */
package com.garnevel.core.posui

data class DiagnosticMessage(
    val headline: String,
    val detail: String? = null,
)
