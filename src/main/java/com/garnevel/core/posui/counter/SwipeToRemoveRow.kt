/*
 * Provides a swipe-to-remove wrapper for cart rows and an undo bar shown after a removal. An
 * end-to-start swipe calls onRemove and lets the row settle as dismissed. The swipe state lives
 * inside a key block, so changing resetKey brings the row back to rest. The undo bar appears only
 * while an entry is present, calls onUndo from its button, and calls onDismiss on its own five
 * seconds after each new entry token.
 */
package com.garnevel.core.posui.counter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import kotlinx.coroutines.delay

/** Swipe state is reset when [resetKey] changes. */
@Composable
fun SwipeToRemoveRow(
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    resetKey: Int = 0,
    content: @Composable () -> Unit,
) {
    // key discards all state remembered beneath it, including the swipe state, whenever resetKey
    // changes; going from 0 to 1 rebuilds a row that was swiped away at zero offset.
    key(resetKey) {
        SwipeToRemoveRowContent(onRemove = onRemove, modifier = modifier, content = content)
    }
}

@Composable
private fun SwipeToRemoveRowContent(
    onRemove: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // The handler is remembered per onRemove, so recompositions with the same callback reuse one
    // lambda and a new callback builds a new one.
    val handleSwipe = remember(onRemove) {
        { value: SwipeToDismissBoxValue ->
            if (value == SwipeToDismissBoxValue.EndToStart) {
                onRemove()
                // Returning true accepts the dismissed value so the row stays swiped away, while
                // any other target value is refused.
                true
            } else {
                false
            }
        }
    }
    val state = rememberSwipeToDismissBoxState(confirmValueChange = handleSwipe)
    SwipeToDismissBox(
        state = state,
        backgroundContent = SwipeToRemoveRowSingletons.swipeBackground,
        modifier = modifier,
        // Only an end-to-start swipe removes the row.
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = true,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface),
        ) {
            content()
        }
    }
}

@Composable
fun <T> CartUndoSnackbar(
    entry: CartUndoEntry<T>?,
    onUndo: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no entry nothing is composed, so no timer runs.
    if (entry == null) return
    // The effect is keyed on the token, so a new removal restarts the five-second countdown; if
    // the entry becomes null first, the effect leaves composition and onDismiss is not called.
    LaunchedEffect(entry.token) {
        delay(5000)
        onDismiss()
    }
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp)
            .automationId("cartUndoSnackbar"),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.inverseSurface,
        contentColor = MaterialTheme.colorScheme.inverseOnSurface,
        tonalElevation = 4.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label whatever width the Undo button leaves, and a long label
            // is cut to one ellipsized line.
            Text(
                text = stringResource(R.string.cart_removed_label, entry.label),
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(
                onClick = onUndo,
                modifier = Modifier.automationId("btnCartUndo"),
                content = SwipeToRemoveRowSingletons.undoButton,
            )
        }
    }
}
