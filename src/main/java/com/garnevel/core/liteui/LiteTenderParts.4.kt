package com.garnevel.core.liteui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import kotlin.math.ceil
import kotlin.math.max

// Gap between the top rows and the keypad.
private val SECTION_SPACING = 14.dp

// Keypad's natural (minimum) height: 4 rows × 60dp keys + 3 × 8dp gaps = 264dp.
private val KEYPAD_MIN_HEIGHT = 60.dp * 4 + 8.dp * 3

/**
 * Lays out [top] (a full-width column spaced by [SECTION_SPACING]) above [keypad].
 * The keypad takes the height of [viewportHeight] left below the top rows and the
 * spacing, but never less than its natural height [KEYPAD_MIN_HEIGHT]. Without a
 * keypad only the top rows are laid out, with no spacing.
 */
@Composable
fun KeypadFillOrScroll(
    viewportHeight: Dp,
    modifier: Modifier,
    top: @Composable ColumnScope.() -> Unit,
    keypad: (@Composable () -> Unit)?,
) {
    // The policy captures viewportHeight, so it must be rebuilt when that height changes;
    // otherwise the keypad keeps sizing against the old viewport.
    val policy = remember(viewportHeight) {
        MultiContentMeasurePolicy { measurables, constraints ->
            val topMeasurables: List<Measurable> = measurables[0]
            // This is empty when keypad is null, since the second content then emits nothing.
            val keypadMeasurables: List<Measurable> = measurables[1]
            val width = constraints.maxWidth

            val topPlaceables = topMeasurables.map { measurable ->
                measurable.measure(Constraints(minWidth = width, maxWidth = width))
            }
            val topHeight = topPlaceables.maxOfOrNull { placeable: Placeable -> placeable.height } ?: 0

            // Leave no spacing below the top rows when there is no keypad.
            val gap = if (keypadMeasurables.isEmpty()) 0 else SECTION_SPACING.roundToPx()
            // The keypad fills what the viewport has left, floored at its natural height.
            val keypadHeight = if (keypadMeasurables.isEmpty()) {
                0
            } else {
                // ceil keeps the floor from rounding below the natural height. At density 2.5, the
                // floor is 660px. With an 800dp (2000px) viewport, 300px of top rows and a 35px
                // gap, the keypad gets 1665px. With 1500px of top rows it stays at 660px.
                max(
                    ceil(KEYPAD_MIN_HEIGHT.toPx()).toInt(),
                    viewportHeight.roundToPx() - topHeight - gap,
                )
            }
            val keypadPlaceables = keypadMeasurables.map { measurable ->
                measurable.measure(Constraints.fixed(width = width, height = keypadHeight))
            }

            // When the keypad is floored, this height exceeds viewportHeight, so the surrounding
            // container must tolerate overflow.
            layout(width, topHeight + gap + keypadHeight) {
                topPlaceables.forEach { placeable -> placeable.place(0, 0) }
                keypadPlaceables.forEach { placeable ->
                    placeable.place(0, topHeight + gap)
                }
            }
        }
    }
    Layout(
        contents = listOf(
            {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(SECTION_SPACING),
                    content = top,
                )
            },
            { keypad?.invoke() },
        ),
        modifier = modifier,
        measurePolicy = policy,
    )
}

/** Amount-due box: full-width surface in the palette's translucent `light2`,
 *  outlined in `light2`. */
@Composable
fun LiteAmountDue(total: BigDecimal, roundingAdjustment: BigDecimal) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = LocalLitePalette.current.light2.copy(alpha = 0.4f),
        border = BorderStroke(1.dp, LocalLitePalette.current.light2),
    ) {
        // The amount due, with the rounding adjustment under it when non-zero.
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // toPlainString never switches to exponent notation such as 1E+2.
            Text(text = total.toPlainString(), style = MaterialTheme.typography.headlineMedium)
            // signum ignores scale, whereas equals would treat 0.00 and 0 as different.
            if (roundingAdjustment.signum() != 0) {
                Text(text = roundingAdjustment.toPlainString(), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
