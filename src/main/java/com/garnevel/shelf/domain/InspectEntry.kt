/*
 * Records an inspected quantity with an optional reason; the unchanged and sent flags both default
 * to false.
 */
package com.garnevel.shelf.domain

data class InspectEntry(
    val quantity: Int,
    val reason: String?,
    val unchanged: Boolean = false,
    val sent: Boolean = false,
)
