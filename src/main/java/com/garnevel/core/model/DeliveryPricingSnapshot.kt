package com.garnevel.core.model

import java.util.UUID

/**
 * Local copy of a store's delivery pricing: the operator settings ([pricing]), the delivery [zones], the
 * [shopLocation] and the delivery-fee product ([deliveryFeeProductId] / [deliveryFeeProductCode]), keyed on [storeId].
 */
data class DeliveryPricingSnapshot(
    val storeId: UUID = EMPTY_UUID,
    /** The store's country, if known. */
    val country: String? = null,
    /** The currency symbol for [country]; empty when there is none. */
    val currencySymbol: String = "",
    /** Whether online ordering is enabled. */
    val onlineEnabled: Boolean = false,
    val pricing: DeliveryPricing = DeliveryPricing(),
    val zones: List<DeliveryZone> = emptyList(),
    val shopLocation: GeoPoint? = null,
    /** The delivery-fee product; null when not known. */
    val deliveryFeeProductId: UUID? = null,
    /** The delivery-fee product's code. */
    val deliveryFeeProductCode: String = "DELIVERY-FEE",
    /** Change stamp of the zone set. */
    val changedTimestamp: String? = null,
    /** When this snapshot was last refreshed (0 = never). */
    val syncedAtMillis: Long = 0L
) {
    /** Active zones ordered by sort order, then name. */
    val pickableZones: List<DeliveryZone>
        get() = zones.filter { it.isActive }.sortedWith(compareBy({ it.sortOrder }, { it.name }))

    /**
     * Shared constants, readable as DeliveryPricingSnapshot.DELIVERY_FEE_PRODUCT_CODE without a
     * snapshot instance.
     */
    companion object {
        // Same text as the default of [deliveryFeeProductCode], but that default is its own
        // literal, so changing one here leaves the other as it was.
        const val DELIVERY_FEE_PRODUCT_CODE = "DELIVERY-FEE"
    }
}
