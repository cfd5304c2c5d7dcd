package com.garnevel.qsr.lite.ui.pos

import androidx.compose.runtime.MutableState
import com.garnevel.core.model.Ticket
import com.garnevel.qsr.lite.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes an order from the store on the IO dispatcher, then drops it from the on-screen queue.
 * A failure in either step sets [failed] to true.
 */
internal suspend fun removeOrderFromQueue(
    container: AppContainer,
    order: Ticket,
    orders: MutableState<List<Ticket>>,
    failed: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { container.removeTicketFromStore(order) }
    } catch (e: Exception) {
        failed.value = true
        // Returning here keeps the order on screen when the store removal fails, so the queue
        // never drops an order the store still holds.
        return
    }
    try {
        // Matches by ticketId, so every entry with that id is removed; if none match, the list is
        // left unchanged.
        orders.value = orders.value.filter { it.ticketId != order.ticketId }
    } catch (e: Exception) {
        failed.value = true
    }
}
