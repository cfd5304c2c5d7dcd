package com.garnevel.core.litemap

/**
 * The picker's strings, supplied by the calling module from its own resources: the map's
 * accessibility label, the my-location button, the attribution line and the no-fix message.
 */
data class PinMapText(
    val mapLabel: String,
    val myLocation: String,
    val attribution: String,
    val noLocation: String,
)
