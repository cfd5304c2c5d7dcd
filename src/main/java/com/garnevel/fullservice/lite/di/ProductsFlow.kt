/*
 * Maps a flow of POS UI states to their product lists, wrapping each collector in
 * ProductsCollector so one list is emitted per state.
 */
package com.garnevel.fullservice.lite.di

import com.garnevel.core.model.Product
import com.garnevel.fullservice.lite.ui.pos.PosUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProductsFlow(private val upstream: Flow<PosUiState>) : Flow<List<Product>> {
    override suspend fun collect(collector: FlowCollector<List<Product>>) {
        upstream.collect(ProductsCollector(collector))
    }
}
