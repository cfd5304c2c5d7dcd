/*
 * Downstream adapter that emits only each POS state's product list to the wrapped collector.
 */
package com.garnevel.mixedrice.lite.di

import com.garnevel.core.model.Product
import com.garnevel.mixedrice.lite.ui.pos.PosUiState

import kotlinx.coroutines.flow.FlowCollector

class ProductsMappingCollector<T>(
    private val collector: FlowCollector<List<Product>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a PosUiState fails this cast with ClassCastException.
        collector.emit((value as PosUiState).allProducts)
    }
}
