package com.garnevel.core.stockops

/**
 * categories defaults to an empty list when omitted, which leaves the category filter with no
 * options.
 */
data class WorklistResponse(
    val items: List<WorklistItem>,
    val totalCandidates: Int,
    val truncated: Boolean,
    /** Product categories for the category filter UI. */
    val categories: List<String> = emptyList(),
)
