package com.garnevel.core.sync

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide notices about tills raised while draining.
 *
 * - `closedTills` — tills reported as closed. Accumulates until acknowledged.
 * - `willCloseTills` — tills whose close is pending. Accumulates until acknowledged.
 */
object DrainNotices {

    private val closed = MutableStateFlow<List<String>>(emptyList())

    /** Tills closed since the last [acknowledgeClosedTills]. */
    val closedTills: StateFlow<List<String>> = closed.asStateFlow()

    /** Tills whose pending close has already been acknowledged once; these are left out of closed-till reports. */
    private val toldBefore: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun reportClosedTills(nos: List<String>) {
        // update retries until it applies, so concurrent reports are not lost. Tills already
        // acknowledged as pending-close are skipped, and repeats collapse while first-seen order
        // is kept.
        closed.update { (it + nos.filter { no -> no !in toldBefore }).distinct() }
    }

    /** The host applied [closedTills]; clear them. */
    fun acknowledgeClosedTills() {
        closed.value = emptyList()
    }

    /** Tills the host should show the pending-close notice for (see [reportWillClose]) — held until acknowledged. */
    private val willClose = MutableStateFlow<List<String>>(emptyList())
    val willCloseTills: StateFlow<List<String>> = willClose.asStateFlow()

    /** Adds the non-blank till numbers whose close is pending. */
    fun reportWillClose(nos: List<String>) {
        // Blank numbers are dropped here; a till already listed is not added twice.
        willClose.update { (it + nos.filter { no -> no.isNotBlank() }).distinct() }
    }

    /** The host showed the pending-close notice; remember those tills and clear the list. */
    fun acknowledgeWillClose() {
        // Record the tills before clearing the list, or they would slip back into closed-till
        // reports. toldBefore never shrinks, so once acknowledged, a till stays excluded for the
        // life of the process.
        toldBefore += willClose.value
        willClose.value = emptyList()
    }

}
