package com.garnevel.core.liteonline

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The menu screen logic, headless: search debounce, the three filters, the
 * running counts, flipping a product off the app, sold-out for today, and the
 * error any one of those can put on screen.
 *
 * Switches change the row at once and make the call to the shop behind it.
 * Every change moves the row and both counts in the same state write, and the
 * failure path undoes the row and the counts together.
 */
class OnlineMenuViewModel(
    private val scope: CoroutineScope,
    private val client: OnlineShopClient,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val searchDelayMs: Long = 300,
) {
    private val _state = MutableStateFlow(OnlineMenuUiState())
    /** Observable: the menu, both counts, what is saving, what went wrong. */
    val state: StateFlow<OnlineMenuUiState> = _state.asStateFlow()

    // cancelled whenever a newer fetch starts
    private var loadJob: Job? = null

    /** Load page one. */
    fun load() = reload(debounceMs = 0)

    /** Type in the search box. Capped at 60 characters, goes out after [searchDelayMs]. */
    fun setQuery(text: String) {
        // Cut to the first 60 characters before it is stored or sent.
        update { it.copy(query = text.take(60)) }
        reload(searchDelayMs)
    }

    fun setFilter(filter: MenuFilter) {
        // Picking the current filter again keeps the list and page as they are.
        if (filter == _state.value.filter) return
        update { it.copy(filter = filter) }
        reload(debounceMs = 0)
    }

    /** Scrolled to the bottom. No-op while a request is in flight or nothing is left. */
    fun loadMore() {
        val s = _state.value
        if (s.loading || !s.hasMore) return
        fetch(page = s.page + 1, append = true, debounceMs = 0)
    }

    /**
     * The switch. Flips `on_app`, unless the item is sold out for today —
     * then it switches that back off instead.
     */
    fun toggle(productId: String) {
        val item = _state.value.items.find { it.productId == productId } ?: return
        when {
            // A sold-out item's switch only clears sold-out; on_app is left as it is.
            item.soldOutToday -> setSoldOut(productId, false)
            // A restricted item never reads as on, so its switch asks for online and gets the
            // Restricted error.
            isOnApp(item) -> setOnline(productId, false)
            else -> setOnline(productId, true)
        }
    }

    /** The switch, exact: sets the item to the given state rather than flipping it. */
    fun setOnline(productId: String, online: Boolean) {
        val item = _state.value.items.find { it.productId == productId } ?: return
        // a restricted item can't be put on the app
        if (online && item.restricted) {
            // Raised before the pending check, so the banner shows even while a call is in flight.
            update { it.copy(error = MenuError(
                OnlineError(OnlineErrorKind.Restricted), item.name,
            )) }
            return
        }
        if (productId in _state.value.pending) return     // call already in flight
        if (item.online == online) return            // already that way

        flip(item, item.copy(online = online)) { client.setOnline(productId, online) }
    }

    fun setSoldOut(productId: String, soldOut: Boolean) {
        val item = _state.value.items.find { it.productId == productId } ?: return
        // deliberately not gated on `restricted`
        if (productId in _state.value.pending) return
        if (item.soldOutToday == soldOut) return
        flip(item, item.copy(soldOutToday = soldOut)) { client.setSoldOut(productId, soldOut) }
    }

    /** Dismiss the error banner. Nothing is retried. */
    fun dismissError() = update { it.copy(error = null) }

    // — the optimistic write, one path for every switch ———————————————————

    /**
     * Move the row now, call the shop behind it, and on anything but success
     * put the row back.
     */
    private fun flip(before: MenuItem, guess: MenuItem, call: () -> MenuItem) {
        replace(next = guess, prev = before)
        // Marked pending only after the row moved; until the call settles, further switches on
        // this id are ignored.
        update { it.copy(pending = it.pending + before.productId) }

        scope.launch {
            try {
                val confirmed = withContext(io) { call() }
                // against the item on screen NOW, not the copy made before the
                // await: the list may have been refetched meanwhile
                val current = _state.value.items.find { it.productId == before.productId } ?: guess
                // the shop sent no name: keep ours
                replace(
                    next = confirmed.copy(name = confirmed.name.ifBlank { current.name }),
                    prev = current,
                )
                update { it.copy(pending = it.pending - before.productId) }
            } catch (e: Exception) {
                // Cancellation is an Exception too, so a cancelled scope also reverts the row and
                // raises the banner.
                val current = _state.value.items.find { it.productId == before.productId } ?: guess
                // Counted off the row on screen, so the counts go back in step with what is
                // displayed.
                replace(next = before, prev = current)
                update { it.copy(
                    pending = it.pending - before.productId,
                    error = MenuError(errorOf(e), before.name, before.productId),
                ) }
            }
        }
    }

    /**
     * Swap one row and adjust both counts in the same write.
     *
     * Counted off the state being swapped out (`prev`); `coerceAtLeast(0)`
     * keeps a count from going negative.
     */
    private fun replace(next: MenuItem, prev: MenuItem) = update { s ->
        s.copy(
            items = s.items.map { if (it.productId == next.productId) next else it },
            onlineCount = (s.onlineCount +
                (if (next.online) 1 else 0) - (if (prev.online) 1 else 0)).coerceAtLeast(0),
            soldOutCount = (s.soldOutCount +
                (if (next.soldOutToday) 1 else 0) - (if (prev.soldOutToday) 1 else 0)).coerceAtLeast(0),
        )
    }

    // — the fetch ——————————————————————————————————————————————————

    private fun reload(debounceMs: Long) = fetch(page = 1, append = false, debounceMs = debounceMs)

    private fun fetch(page: Int, append: Boolean, debounceMs: Long) {
        // Each new fetch cancels the last, so during typing only the final keystroke's delay runs
        // out and reaches the shop.
        loadJob?.cancel()
        // Set before launching, so a second loadMore in the same frame already sees loading and
        // returns.
        update { it.copy(loading = true) }
        loadJob = scope.launch {
            if (debounceMs > 0) delay(debounceMs)
            // Read after the delay, so the query and filter sent are the latest ones, not those at
            // the time of the call.
            val s = _state.value
            try {
                val result = withContext(io) { client.menu(s.query, s.filter, page) }
                val now = _state.value
                // drop rows that are already on screen
                val items = if (append) {
                    (now.items + result.items).distinctBy { it.productId }
                } else {
                    // A reload replaces every row, so a switch still in flight shows the shop's
                    // old value until its call settles.
                    result.items
                }
                update { it.copy(
                    items = items,
                    total = result.total,
                    onlineCount = result.online,
                    soldOutCount = result.soldOutToday,
                    page = page,
                    loading = false,
                    // an empty page ends the scroll, as does reaching the filter's count
                    hasMore = result.items.isNotEmpty() && items.size < when (now.filter) {
                        MenuFilter.All -> result.total
                        MenuFilter.Online -> result.online
                        MenuFilter.SoldOut -> result.soldOutToday
                    },
                ) }
            } catch (e: CancellationException) {
                // a newer fetch owns the spinner now
                throw e
            } catch (e: Exception) {
                // The rows already shown are kept; only the spinner stops and the banner appears.
                update { it.copy(loading = false, error = MenuError(errorOf(e))) }
            }
        }
    }

    private fun update(step: (OnlineMenuUiState) -> OnlineMenuUiState) {
        _state.value = step(_state.value)
    }

    companion object {
        /** What the switch reads: on the app, not sold out today, and not restricted. */
        fun isOnApp(item: MenuItem): Boolean =
            item.online && !item.soldOutToday && !item.restricted
    }
}
