/*
 * Records one ticket's post-charge progress: finished steps, last failure, and any rebook.
 */
package com.garnevel.core.data

import java.util.UUID

data class PostChargeProgress(
    val completed: Set<PostChargeProgressStep>,
    val failedStep: PostChargeProgressStep?,
    val lastError: String?,
    val rebookId: UUID?,
    val rebookContext: String?,
)
