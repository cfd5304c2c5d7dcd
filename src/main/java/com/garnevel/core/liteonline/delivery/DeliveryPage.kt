package com.garnevel.core.liteonline.delivery

/**
 * One page of the delivery pricing dialog.
 */
enum class DeliveryPage {
    Hub,
    Radius,
    Fee,
    Free,
    Busy,
    Zones,
    Location,
}
