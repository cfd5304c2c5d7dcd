package com.garnevel.core.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isFinite
import androidx.compose.ui.unit.sp

/** Numeric key rows, top to bottom. */
private val DIGIT_ROWS = listOf(listOf("7", "8", "9"), listOf("4", "5", "6"), listOf("1", "2", "3"))
/**
 * Weights 3 : 0.5 make the right column about half as wide as one digit key.
 */
private const val DIGIT_COLUMNS = 3f
private const val NARROW_COLUMN = 0.5f
private val KEY_SPACING = 8.dp
private val MIN_KEY_HEIGHT = 36.dp
private val MAX_KEY_HEIGHT = 56.dp
const val PLUS_KEY = "+"

/**
 * Optional renderer that, when provided, draws the keypad in place of the default layout.
 */
val LocalMoneyKeypadRenderer =
    staticCompositionLocalOf<
        (@Composable (
            onKey: (String) -> Unit,
            onDelete: () -> Unit,
            modifier: Modifier,
            onClear: (() -> Unit)?,
            showPlus: Boolean,
            allowDecimal: Boolean,
            minimumKeyHeight: Dp,
        ) -> Unit)?,
    > {
        null
    }

/**
 * Touchscreen money keypad that emits raw keys only.
 *
 * Layout:
 *  - A narrow right column is shown when [showPlus] is true, or when [onClear] is set and
 *    [allowDecimal] is true. It holds the backspace, with a `+` below it when [showPlus].
 *  - The bottom-left cell is the `C` clear key when [onClear] is set; otherwise it is the
 *    `.` key when there is no right column and [allowDecimal] is true, else a spacer.
 *  - `0` is always the centre key of the bottom row.
 *  - The bottom-right cell is the `.` key when there is a right column and [allowDecimal]
 *    is true, a spacer when there is a right column without decimals, and the backspace
 *    otherwise.
 *
 * Digits, `.` and `+` are sent through [onKey], the backspace through [onDelete].
 *
 * Key height fits four rows into the available height, clamped between a floor of
 * [minimumKeyHeight] (capped at 56dp and at the fitted height when that is above 36dp)
 * and 56dp. With unbounded height the keys use 56dp.
 */
@Composable
fun MoneyKeypad(
    onKey: (String) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    onClear: (() -> Unit)? = null,
    showPlus: Boolean = false,
    allowDecimal: Boolean = true,
    minimumKeyHeight: Dp = MIN_KEY_HEIGHT,
) {
    // A provided renderer replaces the whole layout. The return stops the default keypad from also
    // being drawn.
    LocalMoneyKeypadRenderer.current?.let { renderStaticKeypad ->
        renderStaticKeypad(
            onKey,
            onDelete,
            modifier,
            onClear,
            showPlus,
            allowDecimal,
            minimumKeyHeight,
        )
        return
    }

    // The narrow right column holds the backspace (and `+` when shown).
    val showRightColumn = showPlus || (onClear != null && allowDecimal)
    BoxWithConstraints(modifier) {
        // Three digit rows plus the bottom row. The right column reuses the same key height, so
        // its keys line up with the top rows.
        val rows = 4
        val verticalSpace = KEY_SPACING * (rows - 1)
        val keyHeight =
            if (maxHeight.isFinite) {
                val gridFitHeight = (maxHeight - verticalSpace) / rows
                // Worked example: a 200dp height leaves 176dp after three 8dp gaps, so the fitted
                // height is 44dp. The floor is the smallest of the caller minimum, 56dp and
                // max(fitted, 36dp). That keeps it at or below 56dp, so coerceIn never gets min >
                // max. A caller minimum of 48dp then yields 44dp. A 100dp height fits 19dp but is
                // raised to 36dp, and the grid overflows.
                val tileMinimum = minOf(minimumKeyHeight, MAX_KEY_HEIGHT, maxOf(gridFitHeight, MIN_KEY_HEIGHT))
                gridFitHeight.coerceIn(tileMinimum, MAX_KEY_HEIGHT)
            } else {
                // Unbounded height, as inside a vertical scroll, has nothing to fit, so the
                // largest key is used.
                MAX_KEY_HEIGHT
            }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(KEY_SPACING),
        ) {
            Column(
                Modifier.weight(DIGIT_COLUMNS),
                verticalArrangement = Arrangement.spacedBy(KEY_SPACING),
            ) {
                DIGIT_ROWS.forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(KEY_SPACING),
                    ) {
                        row.forEach { digit ->
                            Key("$digit", "num-$digit", keyHeight, Modifier.weight(1f)) { onKey(digit) }
                        }
                    }
                }
                // Bottom row: clear or dot on the left, `0` in the centre, then dot or
                // backspace on the right; spacers keep `0` in place.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(KEY_SPACING),
                ) {
                    if (onClear != null) {
                        Key("C", "num-clear", keyHeight, Modifier.weight(1f), onClear)
                    } else if (showRightColumn || !allowDecimal) {
                        Spacer(Modifier.weight(1f))
                    } else {
                        Key(".", "num-dot", keyHeight, Modifier.weight(1f)) { onKey(".") }
                    }
                    Key("0", "num-0", keyHeight, Modifier.weight(1f)) { onKey("0") }
                    if (showRightColumn && allowDecimal) {
                        // The dot uses the tag "num-dot" in either cell, so tests find it wherever
                        // it sits.
                        Key(".", "num-dot", keyHeight, Modifier.weight(1f)) { onKey(".") }
                    } else if (showRightColumn) {
                        Spacer(Modifier.weight(1f))
                    } else {
                        // With no right column, the backspace takes the bottom-right cell and
                        // keeps the "num-del" tag.
                        Key("⌫", "num-del", keyHeight, Modifier.weight(1f), onDelete)
                    }
                }
            }
            if (showRightColumn) {
                Column(
                    Modifier.weight(NARROW_COLUMN),
                    verticalArrangement = Arrangement.spacedBy(KEY_SPACING),
                ) {
                    // Backspace comes first so it sits level with the 7-8-9 row.
                    Key("⌫", "num-del", keyHeight, Modifier.fillMaxWidth(), onDelete)
                    if (showPlus) {
                        Key(PLUS_KEY, "num-plus", keyHeight, Modifier.fillMaxWidth()) { onKey(PLUS_KEY) }
                    }
                }
            }
        }
    }
}

/** A single keypad tile of the given height, tagged for tests. */
@Composable
private fun Key(
    label: String,
    tag: String,
    height: Dp,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier.height(height).testTag(tag),
        shape = RoundedCornerShape(10.dp),
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(label, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}
