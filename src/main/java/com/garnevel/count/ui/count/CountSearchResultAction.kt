/*
 * Binds one product lookup result, so that invoking this action counts exactly that result through
 * the model.
 */
package com.garnevel.count.ui.count

import com.garnevel.core.sync.ProductLookup

internal class CountSearchResultAction(
    private val model: CountViewModel,
    private val result: ProductLookup,
) : () -> Unit {
    override fun invoke() = model.countSearchResult(result)
}
