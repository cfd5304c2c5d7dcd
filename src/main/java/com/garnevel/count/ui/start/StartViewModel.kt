/*
 * Exposes the start screen state as a flow: refresh fetches in the given scope and stores the
 * result with a new clock reading, while tick only moves the clock so the derived recent-sale
 * minutes recompute.
 */
package com.garnevel.count.ui.start

import com.garnevel.count.domain.StockTakeProgress
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loads the stock-take state for the start screen and re-evaluates the
 * recent-sale window on each tick. A failed fetch clears the progress.
 */
class StartViewModel(
    private val scope: CoroutineScope,
    private val fetch: suspend () -> StockTakeProgress?,
    private val clock: () -> OffsetDateTime = { OffsetDateTime.now() },
) {
    private val _state = MutableStateFlow(StartUiState())
    val state: StateFlow<StartUiState> = _state.asStateFlow()

    fun refresh() {
        scope.launch {
            val progress = try {
                fetch()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // update applies the copy to the latest value, so a tick that lands during the fetch
            // is not overwritten.
            _state.update { it.copy(progress = progress, now = clock()) }
        }
    }

    fun tick() {
        _state.update { it.copy(now = clock()) }
    }
}
