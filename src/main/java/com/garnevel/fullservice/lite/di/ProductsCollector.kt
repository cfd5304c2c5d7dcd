/*
 * Collector half of the catalog mapping: ProductsFlow wraps each downstream collector in one of
 * these.
 */
package com.garnevel.fullservice.lite.di

import com.garnevel.core.model.Product
import com.garnevel.fullservice.lite.ui.pos.PosUiState
import kotlinx.coroutines.flow.FlowCollector

/** Forwards the catalog list out of [PosUiState]. */
class ProductsCollector<T>(private val downstream: FlowCollector<List<Product>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values must be PosUiState instances, because any other type fails this cast.
        downstream.emit((value as PosUiState).allProducts)
    }
}
