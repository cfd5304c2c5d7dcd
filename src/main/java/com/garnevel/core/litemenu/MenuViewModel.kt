/*
 * Builds the menu screen's UiState by combining the host catalog with four private flows: search
 * text, category, online flags and the in-app-only toggle. Each change to any of them reruns
 * compute, which filters dishes, checks the category and counts dishes. The category and the
 * in-app toggle switch each other off, so only one narrows the list at a time.
 */
package com.garnevel.core.litemenu

import com.garnevel.core.model.Product
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * A searchable, category-scoped list of dishes with each one's online status and an
 * in-app-only toggle, plus "Add dishes".
 */
class MenuViewModel(
    val host: LiteMenuHost,
) {
    /**
     * total and inAppCount count all dishes before search or category, so they stay the same as
     * the user filters.
     */
    data class UiState(
        val total: Int = 0,
        val chips: List<MenuChip> = emptyList(),
        val visible: List<Product> = emptyList(),
        val query: String = "",
        val category: String? = null,
        val online: Map<UUID, OnlineFlags> = emptyMap(),
        val inAppOnly: Boolean = false,
        val inAppCount: Int = 0,
    )

    private val query = MutableStateFlow("")
    private val category = MutableStateFlow<String?>(null)
    private val inAppOnly = MutableStateFlow(false)
    private val online = MutableStateFlow<Map<UUID, OnlineFlags>>(emptyMap())

    /**
     * Stops collecting 5 seconds after the last subscriber leaves; until the first emission, the
     * value is computed from the current catalog with empty filters.
     */
    val state: StateFlow<UiState> =
        combine(host.catalog, query, category, online, inAppOnly) { all, q, c, flags, inApp ->
            compute(all, q, c, flags, inApp)
        }.stateIn(
            host.scope,
            SharingStarted.WhileSubscribed(5_000),
            compute(host.catalog.value, "", null, emptyMap(), false),
        )

    private fun compute(
        all: List<Product>,
        q: String,
        c: String?,
        flags: Map<UUID, OnlineFlags>,
        inApp: Boolean,
    ): UiState {
        val visible = MenuCatalog.dishes(all)
        val chips = MenuCatalog.chips(visible)
        // Drop a selected category that no longer matches any chip.
        val selected = c?.takeIf { s -> chips.any { it.name.equals(s, ignoreCase = true) } }
        // Takes IDs from each flag's productId, not from the map keys.
        val onlineIds = flags.values.filter { it.online }.map { it.productId }.toSet()
        val scoped = MenuCatalog.filter(visible, q, selected)
        // The in-app filter runs after search and category, so it can only narrow the list
        // further.
        val shown = if (inApp) scoped.filter { it.productId in onlineIds } else scoped
        return UiState(
            total = visible.size,
            chips = chips,
            visible = shown,
            query = q,
            category = selected,
            online = flags,
            inAppOnly = inApp,
            inAppCount = visible.count { it.productId in onlineIds },
        )
    }

    private val repo = DishRepository(host)

    /** Pulls fresh online flags. */
    fun refreshOnline() {
        host.scope.launch {
            // On failure the old flags stay as they are.
            repo.onlineFlags().onSuccess { online.value = it }
        }
    }

    fun onQuery(v: String) {
        query.value = v
    }

    fun onCategory(c: String?) {
        category.value = c
        // Picking a category turns the in-app-only toggle off.
        inAppOnly.value = false
    }

    fun onInAppOnly() {
        inAppOnly.value = !inAppOnly.value
        // Switching the toggle on clears the category, but switching it off leaves the category as
        // it is.
        if (inAppOnly.value) category.value = null
    }

    /** VM for adding dishes. */
    fun newAddDishes(): AddDishesModel = AddDishesModel(host)
}
