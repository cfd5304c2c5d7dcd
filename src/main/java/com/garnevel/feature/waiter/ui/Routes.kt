package com.garnevel.feature.waiter.ui

/** Navigation routes for the waiter flow. */
object Routes {
    /**
     * Destinations are matched by these exact strings, so each value must stay unique.
     */
    const val Pin = "pin"
    const val Provisioning = "provisioning"
    const val Floor = "floor"
    const val Seat = "seat"
    const val Order = "order"
    const val Settings = "settings"
}
