package com.garnevel.core.litechoices

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Chip shows the current value and opens a menu of values; an empty list gives an empty menu.
 */
@Composable
private fun NumberPick(value: Int, values: List<Int>, label: @Composable (Int) -> String, onPick: (Int) -> Unit, tag: String) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        Chip(label(value), true, { expanded = true }, Modifier.tag(tag), size = 40.dp)
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item closes the menu before reporting its pick. Item tags append the value,
            // e.g. tag "qty" and 3 give "qty_3".
            values.forEach { n -> DropdownMenuItem(text = { Text(label(n), style = t.chip) }, onClick = { expanded = false; onPick(n) }, modifier = Modifier.tag("${tag}_$n")) }
        }
    }
}
