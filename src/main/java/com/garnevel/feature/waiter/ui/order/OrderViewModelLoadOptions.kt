package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Product
import com.garnevel.feature.checkout.ProductOptionsAssembler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Resolve the pickers a variant-/add-on-bearing product needs: fetch the
 * referenced masters (names/types for the sheet), group the variance and
 * add-on options, and settle the effective price for the product.
 */
internal suspend fun OrderViewModel.loadOptions(product: Product) {
    // Blank ids are dropped, and the set removes duplicates, so each master is fetched once per
    // id.
    val varianceIds = product.variances
        .flatMap { it.options }.map { it.varianceId }
        .filterNot { it == EMPTY_UUID }.toHashSet()
    val addOnIds = product.addOns.map { it.addOnId }
        .filterNot { it == EMPTY_UUID }.toHashSet()
    // Both master lookups run on the IO dispatcher, one after the other.
    val varianceMasters = withContext(Dispatchers.IO) {
        openOptionsVarianceMasters(varianceIds)
    }.associateBy { it.varianceId }
    val addOnMasters = withContext(Dispatchers.IO) {
        openOptionsAddOnMasters(addOnIds)
    }.associateBy { it.addOnId }
    val effectivePrice = resolvePrice(product)
    // Land against the opening product, not whatever is targeted now: the
    // result is only applied while the same product is still open.
    _state.update { s ->
        if (s.optionsProduct?.productId != product.productId) return@update s
        // Pickers and price are written together with the loading flag, so the sheet never shows
        // half-built options.
        s.copy(
            optionsLoading = false,
            optionsBasePrice = effectivePrice,
            varianceGroups = ProductOptionsAssembler.varianceGroups(product, varianceMasters),
            addOnGroups = ProductOptionsAssembler.addOnGroups(product, addOnMasters),
        )
    }
}
