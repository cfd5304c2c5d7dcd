package com.garnevel.service.lite.ui.till

import com.garnevel.core.data.TillFloatPolicy
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.service.lite.di.AppContainer
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Opening float entry: a numeric keypad builds the amount text, and [confirm]
 * opens a till with that float and makes it `container.currentTill`.
 */
class OpenTillViewModel(private val container: AppContainer) {
    private val _state = MutableStateFlow(OpenTillUiState())
    val state: StateFlow<OpenTillUiState> = _state.asStateFlow()

    fun onAppear() {
        // Reset to a fresh state, then seed the suggested opening float asynchronously
        // from the last close on this device. Keypad input may overwrite it.
        _state.update { OpenTillUiState() }
        seedSuggestedFloat()
    }

    private fun seedSuggestedFloat() {
        container.scope.launch {
            val suggested = withContext(Dispatchers.IO) {
                // Any lookup failure yields an empty suggestion, which leaves the amount field
                // empty.
                runCatching {
                    val deviceId = container.requestContext.deviceId
                    val device = deviceId?.let { container.posDeviceStore.byId(it) }
                    val priorDeviceClose = TillFloatPolicy.lastClosedOnDevice(container.tillStore.closedTills(), deviceId)
                    TillFloatPolicy.asAmountText(TillFloatPolicy.suggested(device, null, priorDeviceClose))
                }.getOrDefault("")
            }
            // Only fill if the caller hasn't typed anything meanwhile and we're not busy.
            _state.update { cur ->
                if (cur.amountText.isEmpty() && !cur.busy) cur.copy(amountText = suggested) else cur
            }
        }
    }

    /** Digit keypad input ("0"–"9") or "." appended to the current amount text. */
    fun onKey(k: String) {
        _state.update { it.copy(amountText = it.amountText.applyKey(k)) }
    }

    /** Backspace — delete the last character, clamped at empty. */
    fun onDelete() {
        _state.update { it.copy(amountText = it.amountText.dropLast(1)) }
    }

    /**
     * Open a till with the entered float, make it the current till, clear the
     * cart, trigger a drain and mark the state as opened.
     */
    fun confirm() {
        // The busy flag ignores repeat taps while a till is being opened, so one confirm opens one
        // till.
        if (_state.value.busy) return
        // The float is read before launching, so keypad input after confirm does not change the
        // amount opened.
        val amount = _state.value.openingCash
        _state.update { it.copy(busy = true) }

        container.scope.launch {
            // The cashier for the new till is taken from the till that is current when the
            // coroutine runs.
            val current = container.currentTill
            // Missing identities fall back to EMPTY_UUID.
            val deviceId = container.requestContext.deviceId ?: EMPTY_UUID
            val storeId = container.requestContext.storeId ?: EMPTY_UUID
            val today = LocalDate.now(container.tenantZone())
            val openedTill = try {
                // Next till sequence for today on this device; used as the minimum for the shared sequence.
                val reserved = container.nextTillSequence(today, deviceId)
                withContext(Dispatchers.IO) {
                    container.openWithSharedTillSequence(
                        deviceId,
                        today,
                        reserved,
                        { n -> container.tillWriter.openWithFloat(current.cashierId, current.cashier.orEmpty(), deviceId, storeId, today, OffsetDateTime.now(), amount, n) },
                        { it.no },
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busy = false) }
                return@launch
            }

            container.currentTill = openedTill
            // Start the new till with a clean basket.
            container.sellViewModel.clear()
            container.triggerDrain()

            _state.update { it.copy(busy = false, done = true) }
        }
    }

    /** Append a keypad token to the amount text, rejecting malformed shapes. */
    private fun String.applyKey(key: String): String {
        if (key == ".") {
            // At most one "." and never as the first character ("0." is fine).
            if (contains(".")) return this
            if (isEmpty()) return "0."
            return "$this."
        }
        // Digit: cap at 2 decimal places, and drop a leading zero ("0" → "5").
        val dot = indexOf('.')
        // Only two digits may follow the dot: "12.3" gives 4 - 2 = 2 and takes a digit, while
        // "12.34" gives 5 - 2 = 3 and is left unchanged.
        if (dot >= 0 && length - dot > 2) return this
        // A lone "0" is replaced rather than extended, so "0" then "0" stays "0". A zero after the
        // dot is kept: "0." then "0" gives "0.0".
        if (this == "0") return key
        return this + key
    }
}
