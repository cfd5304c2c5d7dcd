package com.garnevel.core.posui.settings

/**
 * Result of confirming a country fix (`POST /api/lite/shop/country`).
 */
sealed interface ShopCountryChange {
    data object Done : ShopCountryChange
    data object WrongPin : ShopCountryChange
    data object TooMany : ShopCountryChange
    data class Refused(val reason: String?) : ShopCountryChange
    data object Failed : ShopCountryChange
}
