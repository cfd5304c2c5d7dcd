/*
 * Draws a numeric keypad in Compose with three rows of digit keys, a bottom row of a
 * mode-dependent left key, zero and backspace, and an optional full-width plus key. Each key is a
 * LitePadKey that reports presses through the callbacks given to LitePinPad. Digits, dot and plus
 * go to onKey as one-character strings, while clear and backspace use their own callbacks. The
 * mode picks Pin or Money test tags and the left key, and enabled reaches every key at once.
 */
package com.garnevel.core.liteui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LitePinPad(
    onKey: (String) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    onClear: (() -> Unit)? = null,
    showPlus: Boolean = false,
    allowDecimal: Boolean = true,
    minimumKeyHeight: Dp = 60.dp,
    mode: LitePadMode = LitePadMode.Money,
    enabled: Boolean = true,
) {
    val pin = mode == LitePadMode.Pin
    // Callers can raise the key height but not lower it, so 48.dp becomes 60.dp while 72.dp stays
    // 72.dp.
    val keyHeight = maxOf(60.dp, minimumKeyHeight)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        listOf("123", "456", "789").forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Iterating a string yields its characters, so each row string gives three keys in
                // order, and "456" gives 4, 5 and 6; each Char becomes the label and the value
                // passed to onKey.
                row.forEach { value ->
                    val label = value.toString()
                    LitePadKey(
                        label = label,
                        tag = if (pin) "pin-$value" else "num-$value",
                        height = keyHeight,
                        enabled = enabled,
                        modifier = Modifier.weight(1f),
                    ) { onKey(label) }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The first match picks the left key. Pin mode with onClear shows ✕, and Money mode
            // with allowDecimal shows a dot even when onClear is set. Otherwise onClear gives C,
            // which can only happen in Money mode without decimals. Failing all of these, an empty
            // weighted Spacer keeps 0 and ⌫ in the middle and right columns.
            when {
                pin && onClear != null -> LitePadKey(
                    label = "✕",
                    tag = "pin-clear",
                    height = keyHeight,
                    enabled = enabled,
                    modifier = Modifier.weight(1f),
                    onClick = onClear,
                )

                !pin && allowDecimal -> LitePadKey(
                    label = ".",
                    tag = "num-dot",
                    height = keyHeight,
                    enabled = enabled,
                    modifier = Modifier.weight(1f),
                ) { onKey(".") }

                onClear != null -> LitePadKey(
                    label = "C",
                    tag = "num-clear",
                    height = keyHeight,
                    enabled = enabled,
                    modifier = Modifier.weight(1f),
                    onClick = onClear,
                )

                else -> Spacer(Modifier.weight(1f))
            }
            LitePadKey(
                label = "0",
                tag = if (pin) "pin-0" else "num-0",
                height = keyHeight,
                enabled = enabled,
                modifier = Modifier.weight(1f),
            ) { onKey("0") }
            LitePadKey(
                label = "⌫",
                tag = if (pin) "pin-back" else "num-del",
                height = keyHeight,
                enabled = enabled,
                modifier = Modifier.weight(1f),
                onClick = onDelete,
            )
        }
        // The plus key spans the full width below the grid and keeps the num-plus tag in either
        // mode.
        if (showPlus) {
            LitePadKey(
                label = "+",
                tag = "num-plus",
                height = keyHeight,
                enabled = enabled,
                modifier = Modifier.fillMaxWidth(),
            ) { onKey("+") }
        }
    }
}

/**
 * Gives every key the same look: a clickable rounded Surface sized to the given height and tagged
 * for tests, with text and border colors from LocalLitePalette. When enabled is false, the Surface
 * ignores clicks.
 */
@Composable
private fun LitePadKey(
    label: String,
    tag: String,
    height: Dp,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val palette = LocalLitePalette.current
    Surface(
        onClick = onClick,
        modifier = modifier
            .height(height)
            .testTag(tag),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        contentColor = palette.ink,
        border = BorderStroke(2.dp, palette.edge),
    ) {
        // The Box centers the label within the key's fixed height and its weighted width.
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = label,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
