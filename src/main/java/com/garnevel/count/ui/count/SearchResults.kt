package com.garnevel.count.ui.count

import com.garnevel.core.sync.ProductLookup

/** The offline search: local store matches, each paired with its base pack. */
internal suspend fun searchResults(model: CountViewModel, term: String): List<ProductLookup> =
    model.container.productStore.searchLocal(term).map { ProductLookup(it, model.basePackFor(it)) }
