/*
 * Adapts the POS UI state flow into a flow of product lists, which the Lite Menu host turns into
 * its catalog StateFlow.
 */
package com.garnevel.retail.lite.di

import com.garnevel.core.model.Product
import com.garnevel.retail.lite.ui.pos.PosUiState

import kotlinx.coroutines.flow.Flow

class AppContainerLiteMenuProductsFlow(
    private val upstream: Flow<PosUiState>,
) : Flow<List<Product>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Product>>) {
        upstream.collect(AppContainerLiteMenuProductsCollector(collector))
    }
}
