/*
 * Draws a numeric keypad as a Column of four Rows: three rows of digits, then a bottom row holding
 * an optional corner key, zero and backspace. Every key is built by the private KioskKey, which
 * turns a label, description, test tag, size and enabled flag into a clickable bordered Surface.
 * Keys only report presses: digits call onDigit with their character, while backspace and the
 * corner key call their own callbacks, so the caller keeps any entered text. The chosen key height
 * also sets a scale that multiplies every key's font size.
 */
package com.garnevel.core.designsystem.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Default keypad target height. */
val KIOSK_KEY_HEIGHT: Dp = 88.dp

/** Spacing between keypad targets. */
val KIOSK_KEY_GAP: Dp = 14.dp

/**
 * Used both between rows and between keys in a row, so horizontal and vertical gaps stay equal.
 */
private val KEY_GAP = KIOSK_KEY_GAP

/**
 * Tablet keypad for code/numeric entry.
 *
 * It preserves the exact `1 2 3 / 4 5 6 / 7 8 9 / [corner] 0 ⌫` grid. The parent owns the input
 * buffer and validation.
 */
@Composable
fun KioskKeypad(
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    backspaceDescription: String,
    modifier: Modifier = Modifier,
    corner: KioskCorner = KioskCorner.None,
    cornerLabel: String = "",
    cornerDescription: String = cornerLabel,
    onCorner: () -> Unit = {},
    enabled: Boolean = true,
    /** Backspace and Clear share the utility-colour treatment and the same active rule. */
    canErase: Boolean = true,
    keyHeight: Dp = KIOSK_KEY_HEIGHT,
    tags: KioskKeypadTags = KioskKeypadTags.money,
) {
    // Dividing Dp by Dp gives a plain Float ratio, clamped so text never grows past its base size
    // or shrinks below 70% of it. For example, a 66.dp height gives 0.75 and 24sp digits, 110.dp
    // clamps to 1 and 32sp, and 44.dp clamps to 0.7 and 22.4sp.
    val scale = (keyHeight / KIOSK_KEY_HEIGHT).coerceIn(0.7f, 1f)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(KEY_GAP),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each inner list becomes one Row, so the grid reads top to bottom as 1 2 3, 4 5 6, 7 8 9.
        for (row in listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"))) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(KEY_GAP),
                verticalAlignment = Alignment.Top,
            ) {
                // Every key takes weight 1f, so the three keys split the row width equally.
                // remember keeps one click lambda per digit across recompositions until digit or
                // onDigit changes.
                row.forEach { digit ->
                    KioskKey(
                        label = digit,
                        description = digit,
                        tag = tags.digitPrefix + digit,
                        height = keyHeight,
                        fontSize = (32f * scale).sp,
                        enabled = enabled,
                        utility = false,
                        modifier = Modifier.weight(1f),
                        onClick = remember(digit, onDigit) { { onDigit(digit) } },
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(KEY_GAP),
            verticalAlignment = Alignment.Top,
        ) {
            // The first cell of the bottom row depends on corner. Whatever it holds, it takes
            // weight 1f, so 0 and backspace stay lined up under the middle and right columns.
            when (corner) {
                // Clear is drawn as a utility key and uses the same enabled && canErase rule as
                // backspace, so both erase keys switch on and off together.
                KioskCorner.Clear -> KioskKey(
                    label = cornerLabel,
                    description = cornerDescription,
                    tag = tags.clear,
                    height = keyHeight,
                    fontSize = (18f * scale).sp,
                    enabled = enabled && canErase,
                    utility = true,
                    modifier = Modifier.weight(1f),
                    onClick = onCorner,
                )
                // Dot always shows "." no matter what cornerLabel is. It behaves like a digit key
                // rather than a utility key and ignores canErase.
                KioskCorner.Dot -> KioskKey(
                    label = ".",
                    description = cornerDescription,
                    tag = tags.dot,
                    height = keyHeight,
                    fontSize = (40f * scale).sp,
                    enabled = enabled,
                    utility = false,
                    modifier = Modifier.weight(1f),
                    onClick = onCorner,
                )
                // An empty weighted spacer keeps the bottom-row cell so the grid does not shift
                // left.
                KioskCorner.None -> Spacer(Modifier.weight(1f))
            }
            KioskKey(
                label = "0",
                description = "0",
                tag = tags.digitPrefix + "0",
                height = keyHeight,
                fontSize = (32f * scale).sp,
                enabled = enabled,
                utility = false,
                modifier = Modifier.weight(1f),
                onClick = remember(onDigit) { { onDigit("0") } },
            )
            // Backspace is disabled when either the whole keypad is disabled or canErase is false.
            KioskKey(
                label = "⌫",
                description = backspaceDescription,
                tag = tags.backspace,
                height = keyHeight,
                fontSize = (34f * scale).sp,
                enabled = enabled && canErase,
                utility = true,
                modifier = Modifier.weight(1f),
                onClick = onBackspace,
            )
        }
    }
}

/** One raised tablet keypad target. Utility keys reuse the existing background colour. */
@Composable
private fun KioskKey(
    label: String,
    description: String,
    tag: String,
    height: Dp,
    fontSize: TextUnit,
    enabled: Boolean,
    utility: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Utility keys use the background colour so they stand apart from surface-coloured digit keys.
    val container = if (utility) colors.background else colors.surface
    val shape = RoundedCornerShape(18.dp)
    // clickable with enabled false ignores taps. The semantics block gives the key its spoken
    // description, and testTag exposes the tag for UI tests. When disabled, the container is drawn
    // at half alpha.
    Surface(
        modifier = modifier
            .height(height)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) { contentDescription = description }
            .testTag(tag),
        shape = shape,
        color = if (enabled) container else container.copy(alpha = 0.5f),
        border = BorderStroke(1.dp, colors.outlineVariant),
    ) {
        Box(contentAlignment = Alignment.Center) {
            // lineHeight equal to fontSize keeps the line box from adding extra leading around the
            // glyph. Disabled labels are drawn at 0.38 alpha.
            Text(
                label,
                // The keypad host owns the key description; decorative glyphs stay invisible to TalkBack.
                modifier = Modifier.clearAndSetSemantics {},
                color = if (enabled) colors.onSurface else colors.onSurface.copy(alpha = 0.38f),
                fontSize = fontSize,
                fontWeight = FontWeight.Bold,
                lineHeight = fontSize,
            )
        }
    }
}
