/*
 * Draws one ticket line, and tapping it marks that line as the one being counted.
 */
package com.garnevel.service.lite.ui.sell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.garnevel.core.model.LineItem

import java.util.UUID

internal class TicketLineContent(
    private val line: LineItem,
    private val state: SellUiState,
    private val vm: SellViewModel,
    private val countLine: MutableState<UUID?>,
) {
    @Composable
    operator fun invoke() {
        // Remembered per line, so the countLine state captured at first composition is kept.
        TicketLine(line, state, vm, remember(line) { SetCountLineAction(line, countLine) })
    }
}
