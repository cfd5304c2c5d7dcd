package com.garnevel.core.liteonline

/**
 * Whether the shop is taking orders right now.
 */
enum class ShopStatus {
    Open,
    Closed,
    Paused,
    HoursUnknown,
    Off;

    companion object {
        /** Matches the name case-insensitively; an unrecognised value degrades to [Off]. */
        fun of(wire: String?): ShopStatus =
            entries.firstOrNull { it.name.equals(wire, ignoreCase = true) } ?: Off
    }
}
