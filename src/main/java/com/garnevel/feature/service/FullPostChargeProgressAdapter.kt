/*
 * Implements the progress actions by forwarding each call to PostChargeProgressStore inside
 * withContext on the given IO dispatcher. An extra rememberRebook overload accepts a
 * HeldServiceContext and encodes it to a string with HeldServiceContextCodec. Both rememberRebook
 * overloads therefore end in the same store call.
 */
package com.garnevel.feature.service

import com.garnevel.core.data.PostChargeProgress
import com.garnevel.core.data.PostChargeProgressStep
import com.garnevel.core.data.PostChargeProgressStore
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Runs post-charge progress store calls on the IO dispatcher.
 */
class FullPostChargeProgressAdapter(
  private val store: PostChargeProgressStore,
  private val ioDispatcher: CoroutineDispatcher,
) : FullPostChargeProgressActions {
  override suspend fun load(ticketId: UUID): PostChargeProgress? =
    withContext(ioDispatcher) { store.load(ticketId) }

  override suspend fun complete(ticketId: UUID, step: PostChargeProgressStep) {
    withContext(ioDispatcher) { store.complete(ticketId, step) }
  }

  override suspend fun fail(ticketId: UUID, step: PostChargeProgressStep, error: String) {
    withContext(ioDispatcher) { store.fail(ticketId, step, error) }
  }

  /**
   * This overload is not part of FullPostChargeProgressActions, so callers holding the interface
   * reach only the string version.
   */
  suspend fun rememberRebook(ticketId: UUID, rebookId: UUID, context: HeldServiceContext) {
    withContext(ioDispatcher) {
      store.rememberRebook(ticketId, rebookId, HeldServiceContextCodec.encode(context))
    }
  }

  override suspend fun rememberRebook(ticketId: UUID, rebookId: UUID, context: String) {
    withContext(ioDispatcher) { store.rememberRebook(ticketId, rebookId, context) }
  }
}
