package com.garnevel.count.ui.count

import com.garnevel.core.model.Product
import com.garnevel.core.sync.ScanResolution
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Re-checks a mirror hit for [cached] against the lookup client. A `Found`
 * answer about the same product refreshes its mirror row and the state, or,
 * when the open left-out scan is for it and it is no longer left out of the
 * count, closes that scan and starts its capture. A `Retired` answer about
 * this code purges the mirror row and applies [afterMirrorHitRetired]. Any
 * failure or an `Unknown` answer leaves the mirror hit standing.
 */
internal suspend fun CountViewModel.confirmMirrorHit(code: String, cached: Product) {
    // Cancellation is caught before Exception so it is rethrown rather than treated as a lookup
    // failure and swallowed.
    val resolution = try {
        withContext(Dispatchers.IO) { container.productLookupClient() }?.resolveScan(code)
            ?: return // no lookup client — nothing to ask
    } catch (ce: CancellationException) {
        throw ce // scope cancellation must propagate
    } catch (_: Exception) {
        return // any other failure — the mirror hit stands
    }
    when (resolution) {
        is ScanResolution.Found -> {
            // An answer about another product is ignored.
            val fresh = resolution.lookup.product
            if (fresh.productId != cached.productId) {
                return
            }
            withContext(Dispatchers.IO) { container.productStore.upsert(fresh) }
            noteDiscontinued(fresh)
            // This snapshot only locates the open left-out scan; the update below applies to the
            // latest state.
            val state = _state.value
            val open = state.leftOutScan?.lookup
                ?.takeIf { it.product.productId == fresh.productId }
            // With no open left-out scan for this product, or one still left out, the state is
            // refreshed in place instead.
            if (open != null && !fresh.isLeftOutOfCount) {
                // No longer left out: close the left-out scan and capture the product.
                _state.update { it.copy(leftOutScan = null) }
                // The scan's lookup is kept but carries the refreshed product into capture.
                beginCapture(open.copy(product = fresh))
                return
            }
            _state.update {
                it.copy(
                    pending = if (it.pending?.productId == fresh.productId) fresh else it.pending,
                    // the open left-out scan shows the refreshed product
                    leftOutScan = if (open != null) LeftOutScan(open.copy(product = fresh)) else it.leftOutScan,
                    discontinuedIds = discontinuedIds(),
                )
            }
        }
        is ScanResolution.Retired -> {
            // Nothing is purged unless retiredAnswerIsAbout accepts the answer for this cached
            // product and code.
            if (!retiredAnswerIsAbout(cached, code, resolution)) {
                return
            }
            // The product is gone: purge its mirror row and drop the id from
            // the known discontinued ones.
            withContext(Dispatchers.IO) { container.productStore.remove(cached.productId) }
            discontinuedKnown.remove(cached.productId)
            _state.update {
                it.afterMirrorHitRetired(cached, code, resolution.reason)
            }
        }
        // Inconclusive — the mirror hit stands.
        ScanResolution.Unknown -> Unit
    }
}
