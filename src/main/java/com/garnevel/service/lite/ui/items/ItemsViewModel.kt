package com.garnevel.service.lite.ui.items

import com.garnevel.core.model.Product
import com.garnevel.core.posui.counter.matchesScanCode
import com.garnevel.service.lite.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** Product browser for Items mode. Lists the products in the Sell screen's
 *  state and filters them locally by search text (name or scan code). */
class ItemsViewModel(private val container: AppContainer) {

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    /**
     * Recomputed on every sell-state or query change, and kept active for 5 s after the last
     * collector leaves. It holds an empty list until the first result.
     */
    val products: StateFlow<List<Product>> = combine(container.sellViewModel.state, _query) { state, q ->
        val all = state.snapshot.items.map { it.product }
        // A blank or whitespace-only query shows every product.
        val term = q.trim()
        if (term.isEmpty()) all else all.filter {
            it.name.contains(term, ignoreCase = true) || it.matchesScanCode(term)
        }
    }.stateIn(container.scope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun onQuery(v: String) { _query.value = v }
}
