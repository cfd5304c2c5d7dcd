/*
 * Draws a numeric PIN keypad and a row of dots that shows how many digits have been entered.
 * PinDots colors the first `filled` of `total` circles and leaves the rest in surfaceVariant.
 * PinPad builds three rows of keys 1 to 9 from PIN_ROWS, then a bottom row of clear (or an empty
 * slot), 0 and delete. Every key is a Key, a button that shares its row's width equally with the
 * others. Nothing here keeps the entered value: each press goes straight to the caller's
 * callbacks.
 */
package com.garnevel.core.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Digits in top-to-bottom row order; 0 is left out because the bottom row is built separately
 * around the clear and delete keys.
 */
private val PIN_ROWS = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"))

/** Indicador horizontal de longitud del PIN (círculos). */
@Composable
fun PinDots(
    filled: Int,
    modifier: Modifier = Modifier,
    total: Int = 6,
    error: Boolean = false,
) {
    // With error set, every filled dot takes the error color instead of primary, and empty dots
    // are unchanged.
    val color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Dot i is filled when i < filled, so filled=2 and total=6 gives two colored dots and four
        // grey; a value at or above total fills all dots, and zero or a negative value fills none.
        repeat(total) { i ->
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .background(
                        if (i < filled) color else MaterialTheme.colorScheme.surfaceVariant,
                        CircleShape,
                    ),
            )
        }
    }
}

/**
 * Pad numérico reutilizable (1..9, fila inferior limpiar o vacío/0/borrar).
 *
 * Estado/validación/navegación son decisión del consumidor: llama [onDigit] con el valor
 * de la tecla y [onDelete] con borrar.
 */
@Composable
fun PinPad(
    onDigit: (String) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tagPrefix: String = "pin",
    onClear: (() -> Unit)? = null,
    keyHeight: Dp = 56.dp,
    deleteLabel: String? = null, // null → "⌫"
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PIN_ROWS.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                row.forEach { d ->
                    Key(
                        label = d, tag = "$tagPrefix-$d", enabled = enabled,
                        keyHeight = keyHeight, onClick = { onDigit(d) },
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (onClear != null) {
                Key(
                    label = "⌧", tag = "$tagPrefix-clear", enabled = enabled,
                    keyHeight = keyHeight, onClick = onClear,
                )
            } else {
                // The weighted Spacer takes the clear key's slot, so 0 and delete stay under the
                // middle and right columns.
                Spacer(Modifier.weight(1f))
            }
            Key(
                label = "0", tag = "$tagPrefix-0", enabled = enabled,
                keyHeight = keyHeight, onClick = { onDigit("0") },
            )
            Key(
                label = deleteLabel ?: "⌫", tag = "$tagPrefix-del", enabled = enabled,
                keyHeight = keyHeight, onClick = onDelete,
            )
        }
    }
}

@Composable
private fun RowScope.Key(
    label: String,
    tag: String,
    enabled: Boolean,
    keyHeight: Dp,
    onClick: () -> Unit,
) {
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier
            .weight(1f)
            .height(keyHeight)
            .testTag(tag),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
    ) { Text(label, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
}
