package com.garnevel.core.liteonline.delivery

/**
 * Loads the current [DeliveryPricingView] and saves a [DeliveryChange], returning the updated view.
 */
interface DeliveryPricingClient {
    fun load(): DeliveryPricingView
    /**
     * The returned view already reflects the saved change, so no separate load is needed.
     */
    fun save(change: DeliveryChange): DeliveryPricingView
}
