/*
 * Declares per-ticket tracking of the post-charge steps. It covers loading recorded progress,
 * marking a step completed or failed with an error text, and storing a rebook id with its encoded
 * context.
 */
package com.garnevel.feature.service

import com.garnevel.core.data.PostChargeProgress
import com.garnevel.core.data.PostChargeProgressStep
import java.util.UUID

/** Progress of the post-charge steps for a ticket. */
interface FullPostChargeProgressActions {
  /**
   * The workflow treats a null result as a ticket with no completed steps.
   */
  suspend fun load(ticketId: UUID): PostChargeProgress?
  suspend fun complete(ticketId: UUID, step: PostChargeProgressStep)
  suspend fun fail(ticketId: UUID, step: PostChargeProgressStep, error: String)
  suspend fun rememberRebook(ticketId: UUID, rebookId: UUID, context: String)
}
