/*
 * Cold flow that maps each point-of-sale UI state to its full product list, emitting repeated
 * lists as well.
 */
package com.garnevel.coffee.lite.di

import com.garnevel.coffee.lite.ui.pos.PosUiState
import com.garnevel.core.model.Product

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedProductsFlow(
    private val flow: Flow<PosUiState>,
) : Flow<List<Product>> {
    override suspend fun collect(collector: FlowCollector<List<Product>>) {
        flow.collect { ui -> collector.emit(ui.allProducts) }
    }
}
