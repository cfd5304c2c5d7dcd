package com.garnevel.core.fnbui.liteorders

/**
 * FnbListing — the Lite Orders listing settings for the owner's own restaurant.
 */
data class FnbListing(
    val enabled: Boolean = false,
    val listed: Boolean = false,
    val prepMinutes: Int = 15,
    val pickup: Boolean = true,
    val delivery: Boolean = true,
    val maxKm: Int = 3,
    val products: Int = 0,
    val payments: List<String> = emptyList(),
    val deliveryPayments: List<String> = emptyList(),
    val hasQr: Boolean = false,
    val selfDelivery: Boolean = false,
) {
    /**
     * The defaults prepMinutes 15 and maxKm 3 are both among these choices, so a fresh listing
     * matches an offered option.
     */
    companion object {
        /** The prep-time choices offered, in minutes. */
        val PREP_CHOICES: List<Int> = listOf(10, 15, 20, 25)

        /** The self-delivery radius choices offered, in km. */
        val KM_CHOICES: List<Int> = listOf(1, 3, 5, 10)
    }
}
