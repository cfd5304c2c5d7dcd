/*
 * Saves a refreshed product through the repository's host, with its add-on masters saved before
 * the product.
 */
package com.garnevel.core.litemenu

import com.garnevel.core.model.AddOn
import com.garnevel.core.model.Product

internal fun saveRefreshedLocal(repository: DishRepository, masters: List<AddOn>, product: Product) {
    // Skipped when the masters list is empty.
    if (masters.isNotEmpty()) repository.host.saveAddOnsLocal(masters)
    repository.host.saveLocal(product)
}
