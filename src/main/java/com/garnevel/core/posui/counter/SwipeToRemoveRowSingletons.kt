/*
 * Provides the visuals for a swipe-to-remove row: a rounded error-coloured panel carrying a remove
 * icon and label, and the label for an undo button. Both are lambdas created once with the object;
 * their theme colours and strings are resolved each time they are invoked inside a composition.
 */
package com.garnevel.core.posui.counter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevel.core.posui.R

// Cached slot lambdas — hoisted out of the function body so they aren't
// re-allocated on every recomposition of SwipeToRemoveRow.
internal object SwipeToRemoveRowSingletons {

    /**
     * Modifier order matters here: the background is drawn before the 16.dp horizontal padding, so
     * the rounded 8.dp fill covers the whole box and only the content is inset. Swapping them
     * would leave unfilled strips at both sides. CenterEnd pins the icon and label to the trailing
     * edge.
     */
    val swipeBackground: @Composable RowScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.error, RoundedCornerShape(8.dp))
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Keeps the icon and label 6.dp apart and centred on one line.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and label both use onError, the colour Material 3 defines for content
                // drawn on an error background.
                Icon(
                    Icons.Filled.Delete,
                    stringResource(R.string.cart_swipe_remove),
                    tint = MaterialTheme.colorScheme.onError,
                )
                // labelLarge supplies size and line height, while the explicit SemiBold weight
                // takes precedence over the style's own weight.
                Text(
                    stringResource(R.string.cart_swipe_remove),
                    color = MaterialTheme.colorScheme.onError,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }

    // Undo button label.
    val undoButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.cart_undo),
            color = MaterialTheme.colorScheme.inversePrimary,
            fontWeight = FontWeight.Bold,
        )
    }
}
