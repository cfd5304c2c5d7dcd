/*
 * Narrows a stream of POS screen states to the product list each one carries.
 */
package com.garnevel.qsr.lite.di

import com.garnevel.core.model.Product
import com.garnevel.qsr.lite.ui.pos.PosUiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [AppContainer.posViewModel]'s state mapped to just its product list, see
 * [LiteMenuProductCollector].
 */
internal class LiteMenuProductFlow(private val upstream: Flow<PosUiState>) : Flow<List<Product>> {
    override suspend fun collect(collector: FlowCollector<List<Product>>) {
        // Each collect call starts a fresh upstream collection that forwards every state's
        // products.
        upstream.collect(LiteMenuProductCollector(collector))
    }
}
