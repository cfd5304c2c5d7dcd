/*
 * Drives the open-till screen by holding keypad-entered float text and busy/done flags in one
 * state flow that the screen observes. onAppear resets the state and starts an IO lookup that
 * prefills a suggested float. Keypad input edits the text through applyKey. confirm opens a till
 * through the container's shared sequence helper, makes it current, clears the cart, triggers a
 * drain, and sets done.
 */
package com.garnevel.qsr.lite.ui.till

import com.garnevel.core.data.TillFloatPolicy
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.qsr.lite.di.AppContainer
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

    /** Resets the state and seeds the suggested float. */
    fun onAppear() {
        _state.value = OpenTillUiState()
        seedSuggestedFloat()
    }

    /**
     * Seeds the amount with the suggested opening float, computed off the main
     * thread. The user may already be typing, so existing input is never overwritten.
     */
    private fun seedSuggestedFloat() {
        container.scope.launch {
            val hinted = withContext(Dispatchers.IO) {
                runCatching {
                    val deviceId = container.requestContext.deviceId
                    val device = deviceId?.let { container.posDeviceStore.byId(it) }
                    val lastClosed = TillFloatPolicy.lastClosedOnDevice(container.tillStore.closedTills(), deviceId)
                    TillFloatPolicy.asAmountText(TillFloatPolicy.suggested(device, null, lastClosed))
                }.getOrDefault("")
            }
            // The check runs inside update against the latest state, so a keystroke or confirm
            // made during the lookup wins. A failed lookup yields "", which leaves the field
            // empty.
            _state.update { if (it.amountText.isEmpty() && !it.busy) it.copy(amountText = hinted) else it }
        }
    }

    /** Keypad key appended — "0"–"9", ".". */
    fun onKey(k: String) {
        _state.update { it.copy(amountText = applyKey(it.amountText, k)) }
    }

    /** Backspace. */
    fun onDelete() {
        _state.update { it.copy(amountText = it.amountText.dropLast(1)) }
    }

    /** Opens a new till with the entered float and clears the cart. */
    fun confirm() {
        // Taps made while an open is in flight are ignored.
        if (_state.value.busy) return
        // The amount is captured before launching, so keys pressed after confirm do not change the
        // float being opened.
        val opening = _state.value.openingCash
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            try {
            val session = container.currentTill
            // Missing device or store ids fall back to EMPTY_UUID rather than aborting the open.
            val deviceId = container.requestContext.deviceId ?: EMPTY_UUID
            val storeId = container.requestContext.storeId ?: EMPTY_UUID
            val openedOn = LocalDate.now(container.tenantZone())
            val sequence = container.nextTillSequence(openedOn, deviceId)
            val till = withContext(Dispatchers.IO) {
                container.openWithSharedTillSequence(
                    deviceId,
                    openedOn,
                    sequence,
                    { nextSeq ->
                        container.tillWriter.openWithFloat(
                            session.cashierId,
                            session.cashier ?: "",
                            deviceId,
                            storeId,
                            openedOn,
                            OffsetDateTime.now(),
                            opening,
                            nextSeq,
                        )
                    },
                    { it.no },
                )
            }
            container.currentTill = till
            container.posViewModel.clearCart()
            container.triggerDrain()
            _state.update { it.copy(busy = false, done = true) }
            } catch (e: Exception) {
                // Busy is cleared on any failure so the user can retry, and done stays false.
                // Cancellation is rethrown afterwards so it still propagates.
                _state.update { it.copy(busy = false) }
                if (e is CancellationException) throw e
            }
        }
    }

    /** Appends a key, allowing one decimal point and at most two decimal places. */
    private fun applyKey(current: String, key: String): String = when {
        // A second decimal point is ignored, and a leading point becomes "0.".
        key == "." -> if (current.contains(".")) current
                      else if (current.isEmpty()) "0." else "$current."
        else -> run {
            val dot = current.indexOf('.')
            // This caps input at two decimal places. For "12.34", dot is 2 and 5 - 2 = 3, so the
            // key is dropped. For "12.3", 4 - 2 = 2 and one more digit is accepted.
            if (dot >= 0 && current.length - dot > 2) {
                current
            } else if (current == "0") key
            else "$current$key"
        }
    }
}
