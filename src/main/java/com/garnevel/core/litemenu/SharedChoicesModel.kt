/*
 * Keeps the UI state for shared choice groups and their dishes, and loads, saves and removes
 * groups through an API built from the host's current connection. Each action first checks for a
 * connection, then updates the state flow and runs the network work in the host scope. When that
 * work ends, the action writes back either the result or a mapped error. save and remove do
 * nothing while busy is set. On success they call done and then refresh the stored dishes for the
 * affected keys.
 */
package com.garnevel.core.litemenu

import com.garnevel.core.litechoices.ChoiceDish
import com.garnevel.core.litechoices.SharedGroup
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SharedChoicesModel(
    private val host: LiteMenuHost,
    private val apiFor: (LiteMenuConnection) -> ChoiceGroupsApi = ::ChoiceGroupsApi,
) {
    data class UiState(
        val loading: Boolean = true,
        val groups: List<SharedGroup> = emptyList(),
        val dishes: List<ChoiceDish> = emptyList(),
        val busy: Boolean = false,
        val error: SharedChoicesError? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private fun api(): ChoiceGroupsApi? =
        host.connection()?.let { apiFor(it) }

    /**
     * The order of checks matters: an IOException always maps to Offline. Reason matches ignore
     * case. A 400 maps to Invalid only when its reason starts with "Choice", and a null reason
     * counts as empty, so it never does. Anything else, including the "no GroupId" error in save,
     * becomes Failed.
     */
    private fun errorOf(e: Throwable): SharedChoicesError = when {
        e is IOException -> SharedChoicesError.Offline
        e is LiteMenuHttpException && e.reason.equals("SharedGroupName", true) -> SharedChoicesError.NameTaken
        e is LiteMenuHttpException && e.reason.equals("TooManyGroups", true) -> SharedChoicesError.TooMany
        e is LiteMenuHttpException && e.code == 400 && (e.reason ?: "").startsWith("Choice", true) -> SharedChoicesError.Invalid
        else -> SharedChoicesError.Failed
    }

    fun load() {
        val api = api() ?: run {
            _state.update { it.copy(loading = false, error = SharedChoicesError.NotSetUp) }
            return
        }
        _state.update { it.copy(loading = true, error = null) }
        host.scope.launch {
            // The list response is parsed against the catalog value read at that moment.
            val r = runCatching { ChoiceGroupsWire.parse(api.list(), host.catalog.value) }
            _state.update {
                val e = r.exceptionOrNull()
                if (e == null) {
                    it.copy(loading = false, groups = r.getOrThrow().groups,
                        dishes = r.getOrThrow().dishes, error = null)
                } else {
                    // load does not use errorOf, so a failed load shows only Offline or Load.
                    it.copy(loading = false, error = if (e is IOException) SharedChoicesError.Offline else SharedChoicesError.Load)
                }
            }
        }
    }

    fun dismissError() = _state.update { it.copy(error = null) }

    fun save(g: SharedGroup, done: () -> Unit) {
        val api = api() ?: return _state.update { it.copy(error = SharedChoicesError.NotSetUp) }
        if (_state.value.busy) return
        // Read before launching, so it holds the group as it was before this save.
        val before = _state.value.groups.firstOrNull { it.key == g.key }
        _state.update { it.copy(busy = true, error = null) }
        host.scope.launch {
            val r = runCatching {
                // A new group needs two calls: create, then setProducts on the id the create
                // response returns.
                if (!g.saved) {
                    val id = ChoiceGroupsWire.createdId(api.create(g)) ?: error("no GroupId")
                    api.setProducts(id, g)
                } else {
                    api.update(g)
                    // Products are sent again only if the dish keys changed. If no earlier copy
                    // existed, before is null and the products are always sent.
                    if (before?.dishKeys != g.dishKeys) api.setProducts(g.key, g)
                }
                ChoiceGroupsWire.parse(api.list(), host.catalog.value)
            }
            val e = r.exceptionOrNull()
            if (e == null) {
                _state.update { it.copy(groups = r.getOrThrow().groups,
                    dishes = r.getOrThrow().dishes.ifEmpty { it.dishes }, busy = false) }
                done()
                // Both old and new keys are refreshed, so dishes dropped from the group update
                // too; for example, {a,b} before and {b,c} after refreshes {a,b,c}.
                refreshDishes((before?.dishKeys ?: emptySet()) + g.dishKeys)
            } else {
                _state.update { it.copy(busy = false, error = errorOf(e)) }
            }
        }
    }

    fun remove(g: SharedGroup, done: () -> Unit) {
        val api = api() ?: return _state.update { it.copy(error = SharedChoicesError.NotSetUp) }
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        host.scope.launch {
            // A group that was never saved only leaves the local list, with no delete call.
            val r = runCatching { if (g.saved) api.delete(g.key) else Unit }
            val e = r.exceptionOrNull()
            if (e == null) {
                _state.update { it.copy(groups = it.groups.filter { x -> x.key != g.key }, busy = false) }
                done()
                refreshDishes(g.dishKeys)
            } else {
                _state.update { it.copy(busy = false, error = errorOf(e)) }
            }
        }
    }

    // Refreshes the locally stored dishes for the given keys; keys that are not UUIDs are skipped.
    private fun refreshDishes(keys: Set<String>) {
        if (keys.isEmpty()) return
        host.scope.launch {
            keys.mapNotNull { k -> runCatching { UUID.fromString(k) }.getOrNull() }
                .forEach { repo.refreshLocal(it) }
        }
    }

    private val repo = DishRepository(host)
}
