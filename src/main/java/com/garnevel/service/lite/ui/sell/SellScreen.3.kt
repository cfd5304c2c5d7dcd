/*
 * Shows the ticket bottom sheet and, while a cart line is selected, a quantity dialog for that
 * line. The selection, a counter and an undo slot are remembered here and passed into the sheet
 * content, so they survive recomposition and are shared with it. Setting a line id opens the
 * dialog. Confirm, remove, dismiss and change-choices each call the view model where needed and
 * then clear the selection, which closes the dialog.
 */
package com.garnevel.service.lite.ui.sell

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnevel.core.liteui.LiteCartSheet
import com.garnevel.core.model.LineItem
import com.garnevel.core.posui.counter.CartQuantityDialog
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.service.lite.domain.ServiceCartState
import java.math.BigDecimal
import java.util.UUID

// ---------------------------------------------------------------------------
// Ticket bottom sheet.
// ---------------------------------------------------------------------------

@Composable
private fun TicketSheet(
    state: SellUiState,
    model: SellViewModel,
    onCharge: () -> Unit,
) {
    // Starts at zero and is only handed to the sheet content. Remembering it here keeps its value
    // across recompositions.
    val countState = remember { mutableStateOf(0) }

    // Line whose quantity dialog is open, if any.
    val selectedLineId = remember { mutableStateOf<UUID?>(null) }
    // Starts as null. Each entry pairs an undo entry with a cart state, and is owned here so it
    // outlives recompositions of the sheet content.
    val undoEntry = remember { mutableStateOf<Pair<CartUndoEntry<LineItem>, ServiceCartState>?>(null) }
    // Copying the id into a local lets the lambdas below use it as a non-null UUID. Reading the
    // state also recomposes this function whenever the selection changes.
    val flaggedId = selectedLineId.value
    if (flaggedId != null) {
        // The line is looked up again on every composition, so the dialog always shows the cart's
        // current values.
        val line = state.cart.lines.firstOrNull { it.lineItemId == flaggedId }
        if (line != null) {
            // Only plain lines (neither a service nor a prepaid-package redemption) take a new quantity.
            val quantityEditable = !state.cart.isService(flaggedId) && line.servicePackageBalanceId == null
            // The preview total is computed on a copy of the line, so the cart only changes on
            // confirm. When the quantity is not editable, confirm just closes the dialog.
            CartQuantityDialog(
                name = line.description.orEmpty(),
                initialQuantity = line.quantity,
                unitPrice = line.unitPrice,
                summaryForQuantity = { quantity -> line.copy(quantity = quantity).subTotalAfterTax },
                onConfirm = { quantity ->
                    if (quantityEditable) model.setQuantity(flaggedId, quantity)
                    selectedLineId.value = null
                },
                onRemove = {
                    model.remove(flaggedId)
                    selectedLineId.value = null
                },
                onDismiss = { selectedLineId.value = null },
                // Products with options can change their choices from this dialog; the chosen
                // quantity is applied first when the line's quantity is editable.
                onChangeChoices = state.snapshot.items
                    .firstOrNull { it.product.productId == line.productId }
                    ?.takeIf { it.product.hasOptions }
                    ?.let {
                        { quantity: BigDecimal, _: BigDecimal, _: BigDecimal? ->
                            if (quantityEditable) model.setQuantity(flaggedId, quantity)
                            model.changeChoices(flaggedId)
                            // The two trailing dialog values are ignored. Clearing the selection
                            // closes the dialog once choices are requested.
                            selectedLineId.value = null
                        }
                    },
                quantityEditable = quantityEditable,
            )
        } else {
            // Line is no longer in the cart — close the dialog.
            LaunchedEffect(flaggedId) { selectedLineId.value = null }
        }
    }

    LiteCartSheet(
        modifier = Modifier.padding(bottom = 16.dp),
    ) {
        // Passes the sheet's own receiver as scope, along with the remembered states, so the
        // content can update the selection and undo slot directly.
        ticketSheetContent(state = state,model = model,onCharge = onCharge,countState = countState,undoState = undoEntry,selectedLineId = selectedLineId,scope = this)
    }
}
