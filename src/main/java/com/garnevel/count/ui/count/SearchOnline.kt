package com.garnevel.count.ui.count

import com.garnevel.core.sync.ProductLookup
import com.garnevel.core.sync.ProductLookupClient

/** An online search for a term through the lookup client. */
internal suspend fun searchOnline(client: ProductLookupClient, term: String): List<ProductLookup> =
    client.search(term)
