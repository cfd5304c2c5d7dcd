/*
 * Bundles optional peak and weekend choices for a delivery change.
 */
package com.garnevel.core.liteonline.delivery

/**
 * Even with both fields null, it makes DeliveryChange.isEmpty false.
 */
data class BusyChoice(
    val peak: PeakChoice? = null,
    val weekend: WeekendChoice? = null,
)
