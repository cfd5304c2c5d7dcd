/*
 * Holds a shop address with optional coordinates and builds a one-line display summary from it.
 */
package com.garnevel.core.liteonline.delivery

data class ShopLocation(
    val latitude: Double?,
    val longitude: Double?,
    val addressLine: String,
    val city: String,
    val state: String,
    val postcode: String,
    val country: String,
) {
    /**
     * Needs both coordinates, so one alone is not a pin.
     */
    val hasPin: Boolean get() = latitude != null && longitude != null

    /** One-line summary for display. */
    fun summary(): String {
        val parts = buildList {
            addressLine.trim().takeIf { it.isNotBlank() }?.let(::add)
            val city = city.trim()
            // The city is skipped if the address line already contains it, ignoring case.
            if (city.isNotBlank() && !addressLine.contains(city, ignoreCase = true)) add(city)
        }
        return parts.joinToString(", ")
    }
}
