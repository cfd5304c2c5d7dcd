package com.garnevel.core.sync

import com.garnevel.core.model.DeliveryPricingSnapshot
import com.garnevel.core.wire.DeliveryPricingCodec
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Fail-soft cache around the server pricing snapshot. A just-fetched snapshot is
 * cached for offline quoting; when the fetch fails the last cached snapshot is
 * still available but flagged [DeliveryPricingState.live] = false, and with no
 * cache at all there is no snapshot.
 */
class DeliveryPricingRepository(
    private val fetch: suspend () -> DeliveryPricingSnapshot?,
    private val read: () -> String?,
    private val write: (String?) -> Unit,
) {
    /**
     * The persisted cache is loaded at construction, so quoting can start before the first
     * refresh. It starts as not live.
     */
    private val state = MutableStateFlow(DeliveryPricingState(snapshot = loadCached()))
    val pricing: StateFlow<DeliveryPricingState> = state.asStateFlow()

    /** The snapshot to quote against: live when refreshed, cached otherwise, else null. */
    fun current(): DeliveryPricingSnapshot? = state.value.snapshot

    /** Fetch + cache. Returns true when a live snapshot was obtained. Never throws except on cancellation. */
    suspend fun refresh(): Boolean {
        val snapshot = try {
            fetch()
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            null // fetch failed -> fail-soft
        }
        // A null from fetch is handled the same as a failed fetch.
        if (snapshot == null) {
            // Keep the last-known cache (if any) but mark it not-live.
            state.value = state.value.copy(live = false)
            return false
        }
        // If persisting fails, the fresh snapshot is still used live in memory. It just won't
        // survive a restart.
        runCatching { write(DeliveryPricingCodec.encodeSnapshot(snapshot)) } // cache; never fail refresh
        state.value = DeliveryPricingState(snapshot = snapshot, live = true)
        return true
    }

    /** Drop the cache and the current snapshot. */
    fun clear() {
        // A failed write is ignored so the in-memory state is still reset.
        runCatching { write(null) }
        state.value = DeliveryPricingState()
    }

    /**
     * A blank, missing or undecodable cache yields null instead of failing construction.
     */
    private fun loadCached(): DeliveryPricingSnapshot? = runCatching {
        read()?.takeIf { it.isNotBlank() }?.let { DeliveryPricingCodec.decodeSnapshot(it) }
    }.getOrNull()
}
