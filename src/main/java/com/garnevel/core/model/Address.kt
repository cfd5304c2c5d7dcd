/*
 * Holds a postal address in which every part is optional.
 */
package com.garnevel.core.model

data class Address(
    val street: String? = null,
    val street2: String? = null,
    val line3: String? = null,
    val city: String? = null,
    val postcode: String? = null,
    val state: String? = null,
    val country: String? = null,
) {
    /**
     * Only street is checked, so a null or blank street makes the address empty even when city is
     * set.
     */
    fun isEmpty(): Boolean = street.isNullOrBlank()
}
