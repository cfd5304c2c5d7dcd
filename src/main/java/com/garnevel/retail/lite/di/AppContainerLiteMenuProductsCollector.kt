package com.garnevel.retail.lite.di

import com.garnevel.core.model.Product
import com.garnevel.retail.lite.ui.pos.PosUiState

// Bridge the POS view-model state into the shared Lite Menu host's product flow
// by mapping each emitted UI state to its product list.
class AppContainerLiteMenuProductsCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<Product>>,
) : kotlinx.coroutines.flow.FlowCollector<PosUiState> {
    /**
     * Emits every state's full product list, even when it is unchanged; nothing is deduplicated at
     * this stage.
     */
    override suspend fun emit(value: PosUiState) {
        collector.emit(value.allProducts)
    }
}
