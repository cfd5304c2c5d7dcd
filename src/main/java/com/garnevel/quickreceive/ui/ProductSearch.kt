/*
 * Runs one product search for the view model and writes its outcome into the shared state. Results
 * are applied for the query that was searched. A failure changes the state only when that query is
 * still the one on screen; otherwise it is dropped, so a late error cannot overwrite a newer
 * search.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.StockOpsApiClient
import com.garnevel.quickreceive.R
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/** Search receivable products, optionally after a debounce; a failure is only shown while the query is still current. */
internal suspend fun runProductSearch(
    debounce: Boolean,
    model: QuickReceiveViewModel,
    client: StockOpsApiClient,
    query: String,
    vendor: UUID,
) {
        // The wait is cancellable, so a new keystroke that cancels this coroutine within 300 ms
        // stops it before any request is sent.
        if (debounce) delay(300L)
        val result = runCatching { client.searchReceivableProducts(query, vendor) }
            .onFailure { if (it is CancellationException) throw it }
        // update reapplies the lambda if the state changed concurrently, so the query check always
        // runs against the latest state.
        model._state.update { current ->
            result.fold(
                onSuccess = { current.withProductSearchResults(query, it) },
                onFailure = {
                    if (current.productSearchQuery == query) {
                        current.copy(
                            status = QuickReceiveStatus.error(R.string.product_search_failed),
                            searchingProducts = false,
                        )
                    } else {
                        current
                    }
                },
            )
        }
}
