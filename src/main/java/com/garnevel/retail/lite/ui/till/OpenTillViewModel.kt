/*
 * Drives the open-till screen through a single state flow exposed read-only. onAppear resets the
 * state and asynchronously pre-fills a suggested float, keypad calls edit the amount text, and
 * confirm opens a till on the IO dispatcher with a shared sequence number. The busy flag blocks a
 * second confirm and stops a late pre-fill from landing mid-submit. On success the new till
 * becomes the container's current till, the cart is cleared and a drain is triggered.
 */
package com.garnevel.retail.lite.ui.till

import com.garnevel.core.data.TillFloatPolicy
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.retail.lite.di.AppContainer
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
 * Opens the device till with an optional opening cash float.
 */
class OpenTillViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(OpenTillUiState())
    val state: StateFlow<OpenTillUiState> = _state.asStateFlow()

    fun onAppear() {
        // Resetting first leaves amountText empty, so the pre-fill below can apply on every
        // appearance.
        _state.update { OpenTillUiState() }
        seedSuggestedFloat()
    }

    // Pre-fills the policy's suggested opening float; it stays fully editable and
    // never overrides anything the user typed.
    private fun seedSuggestedFloat() {
        container.scope.launch {
            // Compute off the main thread.
            val suggested = withContext(Dispatchers.IO) {
                runCatching {
                    val deviceId = container.requestContext.deviceId
                    val device = deviceId?.let { container.posDeviceStore.byId(it) }
                    val last = TillFloatPolicy.lastClosedOnDevice(
                        container.tillStore.closedTills(), deviceId
                    )
                    // Any failure in the lookup yields "", which writes an empty string back and
                    // leaves the field blank.
                    TillFloatPolicy.asAmountText(TillFloatPolicy.suggested(device, latestForCashier = null, lastClosedOnDevice = last))
                }.getOrDefault("")
            }
            // Pre-fill only if the user hasn't already edited the field.
            _state.update { s -> if (s.amountText.isEmpty() && !s.busy) s.copy(amountText = suggested) else s }
        }
    }

    fun onKey(k: String) { _state.update { it.copy(amountText = applyKey(it.amountText, k)) } }
    /**
     * On empty text dropLast returns empty, so repeated deletes are harmless.
     */
    fun onDelete() { _state.update { it.copy(amountText = it.amountText.dropLast(1)) } }

    fun confirm() {
        // Ignores taps while a previous open is still in flight.
        if (_state.value.busy) return
        // Read from the snapshot before launching, so keypad edits after the tap don't change this
        // submission.
        val openingCash = _state.value.openingCash
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val session = container.currentTill
            val fallbackEmpty = EMPTY_UUID
            // A missing device or store id falls back to EMPTY_UUID instead of aborting the open.
            val deviceId = container.requestContext.deviceId ?: fallbackEmpty
            val storeId = container.requestContext.storeId ?: fallbackEmpty
            val businessDate = LocalDate.now(container.tenantZone())
            val till = try {
            val minimumSeq = container.nextTillSequence(businessDate, deviceId)
            withContext(Dispatchers.IO) {
                // The create lambda writes the till with whatever sequence it is handed, and the
                // number lambda reads the resulting till's no.
                container.openWithSharedTillSequence(
                    deviceId = deviceId,
                    date = businessDate,
                    serverSequence = minimumSeq,
                    create = { sequence ->
                        container.tillWriter.openWithFloat(
                            session.cashierId, session.cashier.orEmpty(),
                            deviceId, storeId, businessDate, OffsetDateTime.now(), openingCash,
                            sequence = sequence,
                        )
                    },
                    number = { it.no },
                )
            }
            } catch (e: Exception) {
                // Cancellation is rethrown so it still propagates; any other failure only clears
                // busy, leaving done false so the user can retry.
                if (e is CancellationException) throw e
                _state.update { it.copy(busy = false) }
                return@launch
            }
            container.currentTill = till
            // A fresh till — make sure no stale cart lingers from a prior shift.
            container.posViewModel.clearCart()
            container.triggerDrain()
            _state.update { it.copy(busy = false, done = true) }
        }
    }

    // Appends a keypad key to the amount text, allowing at most two decimal places.
    private fun applyKey(s: String, key: String): String = if (key == ".") {
        // "" becomes "0.", "12" becomes "12.", and a second dot is ignored.
        if (s.contains(".")) s else if (s.isEmpty()) "0." else "$s."
    } else {
        val dot = s.indexOf('.')
        // "1.2" plus "3" gives "1.23", but with "1.23" the length minus dot index is 3, so the key
        // is dropped; a lone "0" is replaced, so "0" plus "5" gives "5".
        if (dot >= 0 && s.length - dot > 2) s else if (s == "0") key else s + key
    }
}
