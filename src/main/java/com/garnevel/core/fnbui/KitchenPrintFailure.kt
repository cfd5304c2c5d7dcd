package com.garnevel.core.fnbui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * KitchenChitSink always sets diagnostic to true; station may be empty.
 */
data class KitchenPrintFailure(
    val station: String,
    val reason: String,
    val cause: Throwable? = null,
    val diagnostic: Boolean = false,
)

/**
 * Null means every failure uses the default text. Because this local is static, changing the
 * provided value recomposes everything under the provider, not only the code that reads it.
 */
val LocalKitchenFailureContent = staticCompositionLocalOf<(@Composable (KitchenPrintFailure) -> Unit)?> { null }

/**
 * A banner for a kitchen-chit dispatch that failed; tapping it calls [onDismiss].
 * By default a failure reads as bold text naming the station and reason. For diagnostic failures,
 * [LocalKitchenFailureContent] may supply content that renders instead.
 */
@Composable
fun KitchenPrintFailureBanner(
    failure: KitchenPrintFailure?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keep the last failure so the content stays complete while AnimatedVisibility exits (it would
    // otherwise be gone the instant [failure] goes null, before the fade-out finishes).
    val shown = remember { mutableStateOf<KitchenPrintFailure?>(null) }
    // Set during composition and never cleared, so a null [failure] keeps the previous failure for
    // the exit animation.
    if (failure != null) shown.value = failure
    AnimatedVisibility(visible = failure != null, modifier = modifier) {
        // Null only before any failure has arrived, and then nothing is drawn.
        val active = shown.value ?: return@AnimatedVisibility
        Surface(
            modifier = Modifier
                .fnbTestTag("kitchenPrintFailure")
                .clickable(onClick = onDismiss),
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
            shadowElevation = 6.dp,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // No description because the text next to it already carries the message.
                Icon(Icons.Filled.Warning, contentDescription = null)
                KitchenPrintFailureText(active)
            }
        }
    }
}

@Composable
fun KitchenPrintFailureText(failure: KitchenPrintFailure) {
    val customContent = LocalKitchenFailureContent.current
    // Custom content is used only when the failure is diagnostic and a provider exists. In every
    // other case the station-and-reason string is shown.
    if (failure.diagnostic && customContent != null) customContent(failure) else {
        Text(
            text = stringResource(R.string.kitchen_chit_failed, failure.station, failure.reason),
            fontWeight = FontWeight.Bold,
        )
    }
}
