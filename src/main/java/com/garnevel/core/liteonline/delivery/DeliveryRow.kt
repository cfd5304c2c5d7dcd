package com.garnevel.core.liteonline.delivery

/** The editable rows of the Delivery settings screen, for access gating. */
enum class DeliveryRow {
    /**
     * Declaration order matters: DeliveryPricingView.reason takes the first view-only row in this
     * order.
     */
    Radius,
    Fee,
    Free,
    Busy
}
