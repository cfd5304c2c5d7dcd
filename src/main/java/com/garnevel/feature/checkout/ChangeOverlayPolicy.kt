package com.garnevel.feature.checkout

/**
 * How long (seconds) the change overlay stays shown.
 *
 * Defaults to [DEFAULT_SECONDS]; clamped to 0..[MAX_SECONDS].
 */
object ChangeOverlayPolicy {
    const val DEFAULT_SECONDS = 30
    /**
     * Negative configured values become 0, larger ones become 600.
     */
    const val MAX_SECONDS = 600

    /** Clamp a configured value (or `null` → default) into 0–600. */
    fun seconds(configured: Int?): Int = (configured ?: DEFAULT_SECONDS).coerceIn(0, MAX_SECONDS)
}
