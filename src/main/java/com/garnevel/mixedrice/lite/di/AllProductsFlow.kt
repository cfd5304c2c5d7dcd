/*
 * Maps a flow of POS UI states to their product lists, subscribing upstream once for each
 * downstream collector.
 */
package com.garnevel.mixedrice.lite.di

import com.garnevel.core.model.Product
import com.garnevel.mixedrice.lite.ui.pos.PosUiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Projection of the POS state onto its product list.
class AllProductsFlow(
    private val upstream: Flow<PosUiState>,
) : Flow<List<Product>> {
    override suspend fun collect(collector: FlowCollector<List<Product>>) {
        // ProductsMappingCollector forwards each state's allProducts, duplicates included.
        upstream.collect(ProductsMappingCollector(collector))
    }
}
