package com.garnevel.core.litesignup

/** What Go-live reported. */
data class GoLiveResult(
    /** Whether the listing went live. */
    val listed: Boolean,
    /** Number of products. */
    val products: Int,
    /** Slug for the shop page, if any. */
    val slug: String? = null,
    val shareUrl: String? = null,
)
