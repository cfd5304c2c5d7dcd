/*
 * Draws a four-row numeric key pad and forwards each press to a caller-supplied callback. Digit
 * keys pass their own text to onDigit, so "00" arrives as a single two-character string, while +,
 * -, C, delete and save each call their own callback. Every key in a row gets equal weight and the
 * fixed KEY_HEIGHT, and each carries an automation tag such as digit-7 or confirmCount. The pad
 * keeps no state; what a press means is decided entirely by the callbacks.
 */
package com.garnevel.count.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnevel.count.ui.automationId

/**
 * Save key content, bold and limited to one line so it fits in a quarter-width key.
 */
private val saveLabel: @Composable RowScope.() -> Unit = {
    Text("SAVE", fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1)
}

/**
 * Numeric key pad: digit keys (7-9, 4-6, 1-3, 0, 00), the accent keys
 * +, - and C, a delete key (<-) and a save key.
 */
@Composable
fun DigitKeyPad(
    onDigit: (String) -> Unit,
    onPlus: () -> Unit,
    onMinus: () -> Unit,
    onClear: () -> Unit,
    onDelete: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Rows are stacked with the same gap that separates keys within a row.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(KEY_GAP),
    ) {
        // Each of the first three rows holds three digits and one accent key. A digit press calls
        // onDigit with that digit's text.
        KeyRow {
            listOf("7", "8", "9").forEach { digit -> Key(digit, "digit-$digit") { onDigit(digit) } }
            AccentKey("+", "digit-plus", onPlus)
        }
        KeyRow {
            listOf("4", "5", "6").forEach { digit -> Key(digit, "digit-$digit") { onDigit(digit) } }
            AccentKey("-", "digit-minus", onMinus)
        }
        KeyRow {
            listOf("1", "2", "3").forEach { digit -> Key(digit, "digit-$digit") { onDigit(digit) } }
            AccentKey("C", "digit-clear", onClear)
        }
        KeyRow {
            Key("0", "digit-0") { onDigit("0") }
            Key("00", "digit-00") { onDigit("00") }
            // Delete uses the plain key style; only +, - and C use the accent colours.
            Key("<-", "digit-del", onDelete)
            // Save is a filled Button rather than a tonal key. It has the same weight, height and
            // corner radius, so it lines up with the other keys in the row.
            Button(
                onClick = onSave,
                modifier = Modifier
                    .weight(1f)
                    .height(KEY_HEIGHT)
                    .automationId("confirmCount"),
                shape = RoundedCornerShape(10.dp),
                content = saveLabel,
            )
        }
    }
}

/**
 * Shared by all keys and the save button, so every row has the same height.
 */
private val KEY_HEIGHT = 52.dp
/**
 * Used both between rows and between keys in a row.
 */
private val KEY_GAP = 6.dp

/**
 * Full-width row. With four weight-1 children, each key gets a quarter of the width that remains
 * after the three gaps.
 */
@Composable
private fun KeyRow(content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(KEY_GAP),
        verticalAlignment = Alignment.Top,
        content = content,
    )
}

/**
 * Weight is only available in RowScope, which is why the key is an extension function and must be
 * called inside a KeyRow.
 */
@Composable
private fun RowScope.Key(label: String, tag: String, onClick: () -> Unit) {
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier
            .weight(1f)
            .height(KEY_HEIGHT)
            .automationId(tag),
        shape = RoundedCornerShape(10.dp),
    ) {
        Text(label, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * Same size, shape and tag handling as Key, differing only in the tertiary container colours.
 */
@Composable
private fun RowScope.AccentKey(label: String, tag: String, onClick: () -> Unit) {
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier
            .weight(1f)
            .height(KEY_HEIGHT)
            .automationId(tag),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
        ),
    ) {
        Text(label, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
