package com.garnevel.service.lite.di

import com.garnevel.feature.service.RebookContext

/**
 * What the post-charge follow-up of a sale came to: whether every post-charge step is recorded as
 * done, the next-visit context the workflow offered (null when it did not finish or offered
 * none), and the error to show when a step failed.
 */
data class AfterChargeOutcome(
    val complete: Boolean,
    val rebook: RebookContext?,
    val error: String?,
)
