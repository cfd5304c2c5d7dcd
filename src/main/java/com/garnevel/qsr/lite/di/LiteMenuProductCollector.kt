package com.garnevel.qsr.lite.di

import com.garnevel.core.model.Product
import com.garnevel.qsr.lite.ui.pos.PosUiState

import kotlinx.coroutines.flow.FlowCollector

/**
 * The [FlowCollector] half of [LiteMenuProductFlow]: maps each emitted [PosUiState] to its
 * [PosUiState.allProducts] and forwards the result to [collector].
 */
internal class LiteMenuProductCollector<T>(
    private val collector: FlowCollector<List<Product>>,
) : FlowCollector<T> {
    /**
     * Every emitted value must be a PosUiState, or the cast throws ClassCastException.
     */
    override suspend fun emit(value: T) {
        collector.emit((value as PosUiState).allProducts)
    }
}
