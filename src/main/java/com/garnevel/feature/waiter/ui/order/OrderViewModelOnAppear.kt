package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.fnbui.stationsForStore
import com.garnevel.core.fnbui.walkInCallNo
import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.TableSession
import com.garnevel.core.model.TableSessionStatus
import com.garnevel.core.model.categoryChips

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun OrderViewModel.onAppear(table: DiningTable, session: TableSession?) {
    // Load the menu off the main thread; chips are built from sellable products only.
    val loaded = withContext(Dispatchers.IO) { loadProducts() }
    val products = loaded.filter { it.canSell }
    val chips = categoryChips(products.map { it.category }, "All")

    // For an open ticket, seed its existing lines and track their ids as already persisted.
    val seedTicketId = session?.ticketId
    // A null fetch result falls back to no lines, the same as having no ticket.
    val existing: List<LineItem> = if (seedTicketId == null) emptyList()
        else withContext(Dispatchers.IO) { loadExistingLineItems(seedTicketId) } ?: emptyList()
    existing.forEach { persistedLineIds.add(it.lineItemId) }
    // Highest positive guest number on existing lines, 0 if none; e.g. guests null, 0, 2, 3 give 3
    // for flavor.initialPlate.
    val initialPlate = (existing.mapNotNull { it.guestNo }.filter { it > 0 }.maxOrNull() ?: 0)
        .let { flavor.initialPlate(it) }

    // Resolve the kitchen list only when kitchen dispatch is on; otherwise it stays empty.
    val kitchenList = (if (flavor.kitchenDispatch)
        withContext(Dispatchers.IO) { loadKitchens() } ?: emptyList()
    else
        emptyList()).also { all ->
        withContext(Dispatchers.IO) { applyKitchens(all) }
    }
    // applyKitchens gets the unfiltered list, empty when dispatch is off; only the copy kept here
    // is narrowed to this store.
    kitchens = stationsForStore(kitchenList, container.requestContext.storeId)

    // Without a session, status defaults to Seated and callNo to an empty string.
    _state.update {
        it.copy(
            loading = false,
            tableNo = table.no,
            callNo = walkInCallNo(table, session) ?: "",
            status = session?.status ?: TableSessionStatus.Seated,
            patrons = session?.patrons,
            isWalkIn = walkInStamp(table, session).isTakeaway,
            allProducts = loaded,
            categories = chips,
            lines = existing,
            activePlateNo = initialPlate,
        )
    }
}
