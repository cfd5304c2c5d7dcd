package com.garnevel.core.khaimedia

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

/** The counter's media API for the subtree; null where the counter has no media connection. */
val LocalCounterMediaApi: ProvidableCompositionLocal<MediaApi?> = staticCompositionLocalOf { null }

/**
 * Draws the counter media tools the way the Lite screens around them look: the host's colours and
 * type, with the Lite apps' rounder shapes.
 */
@Composable
fun LiteCounterMediaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme,
        typography = MaterialTheme.typography,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(12.dp),
            small = RoundedCornerShape(18.dp),
            medium = RoundedCornerShape(18.dp),
            large = RoundedCornerShape(18.dp),
            extraLarge = RoundedCornerShape(24.dp),
        ),
        content = content,
    )
}
