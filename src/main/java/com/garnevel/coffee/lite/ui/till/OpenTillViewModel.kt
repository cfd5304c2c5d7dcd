/*
 * Drives a keypad screen that opens a till with a cash float. onAppear resets the state, then a
 * background lookup fills in a suggested float. Key presses edit amountText through applyKey.
 * confirm sets busy, opens the till on the IO dispatcher, stores it as the current till, clears
 * the cart, calls triggerDrain and marks the state done. All of this state lives in one StateFlow
 * changed only through update.
 */
package com.garnevel.coffee.lite.ui.till

import com.garnevel.coffee.lite.di.AppContainer
import com.garnevel.core.data.TillFloatPolicy
import com.garnevel.core.model.EMPTY_UUID
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OpenTillViewModel(private val container: AppContainer) {
    private val _state = MutableStateFlow(OpenTillUiState())
    val state: StateFlow<OpenTillUiState> = _state.asStateFlow()
    /** Resets the pad, then pre-fills the suggested float. */
    fun onAppear() {
        _state.update { OpenTillUiState() }
        seedSuggestedFloat()
    }
    /** Suggested float for this device, read off the main thread; empty when it can't be worked out. */
    private fun seedSuggestedFloat() {
        container.scope.launch {
            val suggested = withContext(Dispatchers.IO) {
                // Any failure in the lookup gives an empty suggestion, so the pad simply starts
                // blank.
                runCatching {
                    val deviceId = container.requestContext.deviceId
                    val device = deviceId?.let { container.posDeviceStore.byId(it) }
                    val lastClosed = TillFloatPolicy.lastClosedOnDevice(container.tillStore.closedTills(), deviceId)
                    TillFloatPolicy.asAmountText(TillFloatPolicy.suggested(device, null, lastClosed))
                }.getOrDefault("")
            }
            // The lookup races with typing. This check keeps a user's entry: if "5" was typed
            // before the suggestion arrives, "5" stays. It also skips the fill while confirm is
            // running.
            _state.update { if (it.amountText.isEmpty() && !it.busy) it.copy(amountText = suggested) else it }
        }
    }
    fun onKey(k: String) { _state.update { it.copy(amountText = applyKey(it.amountText, k)) } }
    /**
     * Deleting on an empty amount leaves it empty.
     */
    fun onDelete() { _state.update { it.copy(amountText = it.amountText.dropLast(1)) } }
    /** Opens the till with the entered float, clears the cart and triggers a drain. */
    fun confirm() {
        // The busy guard stops a second tap from opening another till while the first is in
        // flight.
        if (_state.value.busy) return
        // The float is read before launching, so keys pressed afterwards do not change the amount
        // sent.
        val float = _state.value.openingCash
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            try {
            val cashier = container.currentTill
            // A missing device or store id falls back to EMPTY_UUID.
            val deviceId = container.requestContext.deviceId ?: EMPTY_UUID
            val storeId = container.requestContext.storeId ?: EMPTY_UUID
            val date = LocalDate.now(container.tenantZone())
            val minimumSequence = container.nextTillSequence(date = date, deviceId = deviceId)
            val till = withContext(Dispatchers.IO) {
                container.openWithSharedTillSequence(
                    deviceId = deviceId,
                    date = date,
                    sequence = minimumSequence,
                    create = { no ->
                        container.tillWriter.openWithFloat(cashier.cashierId, cashier.cashier ?: "", deviceId, storeId, date, OffsetDateTime.now(), float, no)
                    },
                    number = { it.no },
                )
            }
            container.currentTill = till
            container.posViewModel.clearCart()
            container.triggerDrain()
            _state.update { it.copy(busy = false, done = true) }
            } catch (e: Exception) {
                // Busy is cleared and done stays false, so the user can retry. Cancellation is
                // then rethrown so it still propagates.
                _state.update { it.copy(busy = false) }
                if (e is CancellationException) throw e
            }
        }
    }

    private fun applyKey(current: String, key: String): String = when {
        // A second "." is ignored. On an empty pad it becomes "0.".
        key == "." -> if (current.contains(".")) current else if (current.isEmpty()) "0." else "$current."
        else -> {
            val dot = current.indexOf('.')
            // at most two digits after the decimal point
            if (dot >= 0 && current.length - dot > 2) current else if (current == "0") key else current + key
        }
    }
}
