package com.garnevel.feature.service

/** A package-refund amount choice. */
enum class PackageRefundBasis {
    UnusedSessions,
    UsedAtSinglePrice,
    /**
     * Full package price; PackageRefundQuote marks this option owner-only.
     */
    Everything,
}
