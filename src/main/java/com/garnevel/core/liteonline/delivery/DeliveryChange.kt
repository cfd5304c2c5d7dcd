package com.garnevel.core.liteonline.delivery

/** A change the UI asks us to make. Every field is optional. */
data class DeliveryChange(
    val deliveryEnabled: Boolean? = null,
    val maxKm: Int? = null,
    val fee: FeeNumbers? = null,
    val free: FreeChoice? = null,
    val busy: BusyChoice? = null,
    val zones: List<DeliveryZoneRow>? = null,
) {
    /**
     * True only when all six fields are null; an empty zones list still counts as a change.
     */
    val isEmpty: Boolean
        get() = deliveryEnabled == null && maxKm == null && fee == null && free == null && busy == null && zones == null
}
