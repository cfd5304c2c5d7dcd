package com.garnevel.core.designsystem.layout

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

/**
 * [LazyGridState] that resets its scroll to the top whenever the tile collection changes.
 */
@Composable
fun rememberTileGridState(tileIds: List<*>): LazyGridState {
    val gridState = rememberLazyGridState()
    // The effect is keyed on the tiles' hash, so a recomposition with an equal tile list
    // does not scroll back to the top.
    val tileIdsHash = remember(tileIds) { tileIds.hashCode() }
    // The effect also runs on first composition, so a scroll position restored by
    // rememberLazyGridState is reset as well.
    LaunchedEffect(tileIdsHash) {
        // Skips the scroll when the grid is already at the top.
        if (gridState.firstVisibleItemIndex != 0 || gridState.firstVisibleItemScrollOffset != 0) gridState.scrollToItem(0)
    }
    return gridState
}
