package com.garnevel.mixedrice.lite.ui.till

import com.garnevel.core.data.TillFloatPolicy
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.mixedrice.lite.di.AppContainer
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

class OpenTillViewModel(private val container: AppContainer) {

    private val _state = MutableStateFlow(OpenTillUiState())
    val state: StateFlow<OpenTillUiState> = _state.asStateFlow()

    /** Start fresh on each appearance, then seed the float. */
    fun onAppear() {
        // Resetting clears `opened` and `busy` left over from a previous visit.
        _state.value = OpenTillUiState()
        seedSuggestedFloat()
    }

    /**
     * Seed the opening float from the last till closed on this device, or the policy default
     * when there isn't one — `TillFloatPolicy.suggested`. Only fills if the field is still
     * empty and idle. The reads run off the main thread; any failure leaves the field empty.
     */
    private fun seedSuggestedFloat() {
        container.scope.launch {
            val suggested = withContext(Dispatchers.IO) {
                runCatching {
                    val deviceId = container.requestContext.deviceId
                    val device = deviceId?.let { container.posDeviceStore.byId(it) }
                    val prior = TillFloatPolicy.lastClosedOnDevice(container.tillStore.closedTills(), deviceId)
                    val amount = TillFloatPolicy.suggested(device, null, prior)
                    TillFloatPolicy.asAmountText(amount)
                }.getOrDefault("")
            }

            // Apply only if still untouched.
            _state.update {
                // The suggestion is applied only if the user has typed nothing and confirm hasn't
                // started, so keys entered while the reads run are never overwritten.
                if (it.amountText.isEmpty() && !it.busy) it.copy(amountText = suggested) else it
            }
        }
    }

    fun onKey(k: String) = _state.update { it.copy(amountText = applyKey(it.amountText, k)) }
    fun onDelete() = _state.update { it.copy(amountText = it.amountText.dropLast(1)) }

    /** Open the till with the entered float for this device and store, adopt it as the current
     *  till, clear the POS cart and mark the screen as opened. */
    fun confirm() {
        // The busy flag stops a second tap from opening a second till.
        if (_state.value.busy) return
        // The float is read before the async work, so keys pressed afterwards don't change the
        // amount opened.
        val openingCash = _state.value.openingCash
        _state.update { it.copy(busy = true) }
        container.scope.launch {
            val me = container.currentTill
            val did = container.requestContext.deviceId ?: EMPTY_UUID
            val sid = container.requestContext.storeId ?: EMPTY_UUID
            val today = LocalDate.now(container.tenantZone())
            val opened = try {
            val tillNo = container.nextTillSequence(today, did)
            withContext(Dispatchers.IO) {
                container.openWithSharedTillSequence(
                    did, today, tillNo,
                    { no ->
                        container.tillWriter.openWithFloat(
                            me.cashierId, me.cashier ?: "",
                            did, sid, today, OffsetDateTime.now(),
                            openingCash, no,
                        )
                    },
                    { it.no },
                )
            }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _state.update { it.copy(busy = false) }
                return@launch
            }
            container.currentTill = opened
            container.posViewModel.clearCart()
            container.triggerDrain() // open-till write → drain
            _state.update { it.copy(busy = false, done = true) }
        }
    }

    private fun applyKey(current: String, k: String): String {
        if (k == ".") {
            if (current.contains(".")) return current
            // A leading dot becomes "0.", so the text always starts with a digit.
            return if (current.isEmpty()) "0." else current + k
        }
        val dot = current.indexOf('.')
        // This allows at most two decimals: "12.3" (4 − 2 = 2) accepts a digit, but "12.34" (5 − 2
        // = 3) ignores it.
        if (dot >= 0 && current.length - dot > 2) return current // ≤ 2 decimals
        // A lone "0" is replaced, so "0" then "5" gives "5", not "05". "0." still appends because
        // it isn't exactly "0".
        if (current == "0") return k
        return current + k
    }
}
