package com.garnevel.core.liteonline

/** The optional shop photo. */
data class Shopfront(val hasPhoto: Boolean = false, val at: String? = null)
