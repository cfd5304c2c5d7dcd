package com.garnevel.core.data.db

/**
 * Mirror of an upsell event. The full payload is in [Json].
 */
data class UpsellEventMirror(
    val upsellEventId: String,
    val json: String
)
