package com.garnevel.count.ui.count

import com.garnevel.core.model.StockTake
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Store name (empty when there are no credentials) and the current rows,
 * read on the IO dispatcher. */
suspend fun CountViewModel.storeNameAndRows(): Pair<String, List<StockTake>> =
    withContext(Dispatchers.IO) {
        // Missing credentials give an empty name rather than null, and the rows still load.
        val storeName = container.provisioningStore.credentials()?.storeName.orEmpty()
        storeName to loadRows()
    }
