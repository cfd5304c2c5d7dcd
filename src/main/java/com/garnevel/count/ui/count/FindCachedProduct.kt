package com.garnevel.count.ui.count

import com.garnevel.core.model.Product

/** The local cache probe for one decoded code — the entity or null. */
internal suspend fun findCachedProduct(model: CountViewModel, code: String): Product? =
    model.container.productStore.findByScan(code)
