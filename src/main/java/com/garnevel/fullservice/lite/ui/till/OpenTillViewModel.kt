package com.garnevel.fullservice.lite.ui.till

import com.garnevel.core.data.TillFloatPolicy
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.fullservice.lite.di.AppContainer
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
 * ViewModel for the open-till screen. Owns the keypad-edited amount UI state and fires the
 * open-till write on [confirm].
 *
 * On [confirm]:
 *  - writes the till via `container.tillWriter.openWithFloat(...)`, sequenced through
 *    `container.openWithSharedTillSequence`
 *  - assigns `container.currentTill`
 *  - clears any stale in-memory cart on `container.posViewModel`
 *  - kicks the drain loop
 *  - marks `done=true` so the screen can move on
 */
class OpenTillViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(OpenTillUiState())
    val state: StateFlow<OpenTillUiState> = _state.asStateFlow()

    /** Resets the state to its defaults. */
    fun onAppear() {
        // Cleared first so the empty-amount check in the seed can pass.
        _state.update { OpenTillUiState() }
        // Pre-fill the amount with the suggested float so the operator confirms or tweaks it
        // with the keypad.
        seedSuggestedFloat()
    }

    /**
     * Async-seed the default till float from the device and the last till closed on it, without
     * stomping anything the operator already keyed. Reads run on the IO dispatcher; any failure
     * yields an empty suggestion.
     */
    private fun seedSuggestedFloat() {
        container.scope.launch {
            val suggested = withContext(Dispatchers.IO) {
                runCatching {
                    val deviceId = container.requestContext.deviceId
                    val device = deviceId?.let { container.posDeviceStore.byId(it) }
                    val lastClosed = TillFloatPolicy.lastClosedOnDevice(
                        container.tillStore.closedTills(), deviceId,
                    )
                    TillFloatPolicy.asAmountText(TillFloatPolicy.suggested(device, null, lastClosed))
                }.getOrDefault("")
            }
            // Keys typed while the IO read was running win. The suggestion only fills a
            // still-empty amount on a screen that is not busy confirming.
            _state.update { cur ->
                if (cur.amountText.isEmpty() && !cur.busy) cur.copy(amountText = suggested) else cur
            }
        }
    }

    /** Keypad: digit ("0".."9") or decimal point (".") appended to the running amount string. */
    fun onKey(k: String) {
        _state.update { cur -> cur.copy(amountText = applyKey(cur.amountText, k)) }
    }

    /** Backspace: drop a single character. No-op on empty string. */
    fun onDelete() {
        _state.update { cur -> cur.copy(amountText = cur.amountText.dropLast(1)) }
    }

    /**
     * Commit the till open. The write fires a one-shot [launch] on [AppContainer.scope] so
     * navigation away from the screen mid-write cannot interrupt it.
     */
    fun confirm() {
        // Checked and set synchronously, before the coroutine starts, so a second tap while the
        // write is in flight returns here instead of opening a second till.
        if (_state.value.busy) return
        // Captured before launching so later keypad edits cannot change the float being written.
        val openingCash = _state.value.openingCash
        _state.update { it.copy(busy = true) }

        container.scope.launch {
            try {
            val existing = container.currentTill
            // A missing device or store id falls back to EMPTY_UUID rather than stopping the
            // write.
            val deviceId = container.requestContext.deviceId ?: EMPTY_UUID
            val storeId = container.requestContext.storeId ?: EMPTY_UUID
            // One date value is used for both the sequence lookup and the write, so the two stay
            // on the same business date.
            val today = LocalDate.now(container.tenantZone())
            // Next till sequence for this device and business date.
            val nextSeq = container.nextTillSequence(today, deviceId)
            // Open the till through the shared till-sequence path; the till number is read back
            // from the written till.
            val newTill = withContext(Dispatchers.IO) {
                container.openWithSharedTillSequence(deviceId, today, nextSeq, { sequence ->
                    container.tillWriter.openWithFloat(
                        existing.cashierId,
                        existing.cashier ?: "",
                        deviceId,
                        storeId,
                        today,
                        OffsetDateTime.now(),
                        openingCash,
                        sequence,
                    )
                }) { it.no }
            }
            container.currentTill = newTill

            container.posViewModel.clearCart()
            // Kick the drain so the till row + any prior-operator backlog ship now.
            container.triggerDrain()
            _state.update { it.copy(busy = false, done = true) }
            } catch (e: Exception) {
                _state.update { it.copy(busy = false) }
                if (e is CancellationException) throw e
            }
        }
    }

    private fun applyKey(current: String, key: String): String = when (key) {
        "." -> {
            // Single decimal point only.
            if (current.contains(".")) current else if (current.isEmpty()) "0." else "$current."
        }
        else -> {
            // Cap to 2 decimal places once a dot is present (cents precision); allow free-form
            // integer growth otherwise.
            val dotIdx = current.indexOf('.')
            // Refuses a third decimal digit. For example, "12.34" has length 5 and dotIdx 2, and 5
            // - 2 = 3 > 2, so the key is ignored, while "12.3" gives 4 - 2 = 2 and accepts the
            // key.
            if (dotIdx >= 0 && current.length - dotIdx > 2) {
                current // refuse sub-cent precision
            } else if (current == "0") {
                // "0" then "5" becomes "5", and "0" then "0" stays "0". "0." is not affected
                // because it is not equal to "0".
                key // collapse leading zero
            } else {
                current + key
            }
        }
    }
}
