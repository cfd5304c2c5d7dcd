/*
 * Composable pieces and small helpers for the sell screen. Each composable reads a snapshot of
 * SellUiState through sellUiStateOf and hands it, together with SellViewModel, to a shared lite-UI
 * or sheet component. The ticket, customer and provider sheets are shown or hidden by
 * MutableState<Boolean> flags, which are only changed through the matching read and write helpers.
 * Callbacks from the sheets clear the right flag, and the ticket and provider paths then run a
 * follow-up action.
 */
package com.garnevel.service.lite.ui.sell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.garnevel.core.liteui.LiteProductTile
import com.garnevel.core.posui.automationId
import com.garnevel.service.lite.domain.SellItem

// Read/write helpers for the sheet-open flags.
private fun readTicketOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeTicketOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readCustomerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeCustomerOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readProviderOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeProviderOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// One grid tile via core:lite-ui. Taps go to SellViewModel.tap; the quantity shown is the
// sum of all cart lines for this product.
@Composable
private fun LazyGridItemScope.SellItemTile(
    item: SellItem,
    selectedIds: Set<String>,
    model: SellViewModel,
    state: State<SellUiState>,
) {
    val name = item.product.name
    val price = item.product.selling
    val color = item.product.color
    // A tile is highlighted when its productId is in selectedIds, whatever its cart quantity.
    val selected = item.product.productId in selectedIds
    val ui = sellUiStateOf(state)
    // Several cart lines can hold the same product, so their quantities are summed as BigDecimal.
    // For example, lines of 1 and 2.5 give 3.5. A product with no lines gives ZERO.
    val qty = ui.cart.lines
        .filter { it.productId == item.product.productId }
        .fold(java.math.BigDecimal.ZERO) { acc, line -> acc.add(line.quantity) }
    LiteProductTile(
        name = name,
        price = price,
        onClick = { model.tap(item) },
        modifier = Modifier.automationId("sellItem-${item.product.productId}"),
        color = color,
        selected = selected,
        quantity = qty,
    )
}

/** Ticket sheet content. */
@Composable
private fun ColumnScope.sellTicketSheet(
    sellViewModel: SellViewModel,
    ticketsOpen: MutableState<Boolean>,
    showTickets: () -> Unit,
    state: State<SellUiState>,
) {
    val ui = sellUiStateOf(state)
    TicketSheet(ui, sellViewModel, {
        // Only closes and continues when nothing blocks the ticket.
        if (sellViewModel.blockers().isEmpty()) { writeTicketOpen(ticketsOpen, false); showTickets() }
    })
}

/** Provider picker sheet content. */
@Composable
private fun ColumnScope.sellProviderSheet(
    providerRequest: ProviderRequest,
    sellViewModel: SellViewModel,
    state: State<SellUiState>,
) {
    // The provider picker gets the current state snapshot and the request, and leaves all handling
    // to the view model.
    ProviderPicker(sellUiStateOf(state), providerRequest, sellViewModel)
}

@Composable
internal fun ColumnScope.sellCustomerSheet(
    sellViewModel: SellViewModel,
    customerOpen: MutableState<Boolean>,
    state: State<SellUiState>,
) {
    val ui = sellUiStateOf(state)
    // Closing the customer sheet only clears its own flag, with no follow-up action.
    CustomerSheet(ui, sellViewModel) {
        writeCustomerOpen(customerOpen, false)
    }
}

/**
 * The flag is cleared before onDone runs, so onDone already sees the provider sheet as closed.
 */
private fun dismissProvider(onDone: () -> Unit, providerOpen: MutableState<Boolean>) {
    writeProviderOpen(providerOpen, false); onDone()
}

/**
 * Same order as dismissProvider: clear the flag first, then call onDone.
 */
private fun closeProvider(onDone: () -> Unit, providerOpen: MutableState<Boolean>) {
    writeProviderOpen(providerOpen, false); onDone()
}
