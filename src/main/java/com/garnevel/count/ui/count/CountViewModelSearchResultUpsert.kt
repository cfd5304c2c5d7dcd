package com.garnevel.count.ui.count

import com.garnevel.core.sync.ProductLookup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stores the product of the picked search result in the local product store.
 */
suspend fun CountViewModel.upsertSearchResult(result: ProductLookup) {
    // The write runs on the IO dispatcher, so callers may invoke this from the main thread.
    withContext(Dispatchers.IO) { container.productStore.upsert(result.product) }
}
