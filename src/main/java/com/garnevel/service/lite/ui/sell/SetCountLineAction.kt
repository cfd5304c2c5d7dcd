/*
 * Click handler that marks a line as the one being counted by storing its id in shared state.
 */
package com.garnevel.service.lite.ui.sell

import androidx.compose.runtime.MutableState

import com.garnevel.core.model.LineItem

import java.util.UUID

internal class SetCountLineAction(
    private val line: LineItem,
    private val countLine: MutableState<UUID?>,
) : () -> Unit {
    override fun invoke() {
        countLine.value = line.lineItemId
    }
}
