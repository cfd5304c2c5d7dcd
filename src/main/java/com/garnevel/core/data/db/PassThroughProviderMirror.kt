/*
 * Immutable value of four non-null Strings, with data-class equality comparing all four.
 */
package com.garnevel.core.data.db

data class PassThroughProviderMirror(
    val supplierId: String,
    val name: String,
    val code: String,
    val mode: String,
)
