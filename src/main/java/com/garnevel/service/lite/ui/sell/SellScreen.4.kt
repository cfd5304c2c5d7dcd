/*
 * Renders the service ticket as a column of cart lines, each with quantity buttons, a delete
 * button and a left swipe that removes it, followed by the total and a charge bar. Everything
 * shown is read from the SellUiState passed in, and every edit goes through SellViewModel calls
 * such as incrementLine, decrementLine and removeLine. A removal first stores the view model's
 * lastCartMutation beside an undo entry, so the snackbar can later hand that stored cart state to
 * restoreCart. Undo or dismiss then clears the stored pair.
 */
package com.garnevel.service.lite.ui.sell

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.liteui.LiteCheckoutBar
import com.garnevel.core.liteui.LocalLitePalette
import com.garnevel.core.model.LineItem
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.core.posui.counter.CartUndoSnackbar
import com.garnevel.service.lite.R
import com.garnevel.service.lite.domain.ServiceCartState

/**
 * As a ColumnScope extension it emits its children straight into the caller's Column instead of
 * wrapping them in a layout of its own. onCharge is passed unchanged to the checkout bar.
 */
@Composable
private fun ColumnScope.TicketSheet(
    ui: SellUiState,
    viewModel: SellViewModel,
    onCharge: () -> Unit,
) {
    // Pairs the entry the snackbar shows with the cart state to restore. It stays null when
    // lastCartMutation was null at removal time, so no snackbar appears in that case.
    var undoRemoved by remember { mutableStateOf<Pair<CartUndoEntry<LineItem>, ServiceCartState>?>(null) }
    var ticketSheetCount by remember { mutableStateOf(0) }

    Text(
        text = stringResource(R.string.svc_ticket_title),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
    )
    // The notice line is composed only when ui.notice is non-null, and noticeText turns it into
    // the displayed string.
    ui.notice?.let { notice ->
        Text(
            text = noticeText(notice),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The list is capped at 420dp, so a long ticket scrolls inside itself and the total and charge
    // bar stay below it.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
        // Keying items by lineItemId keeps each row's remembered drag state with its own line when
        // other lines are removed.
        items(ui.cart.lines, key = { it.lineItemId.toString() }) { line ->
            val density = LocalDensity.current
            val removeVelocityThreshold = 100f
            // The drag state is keyed on lineItemId too, so a row shown for a different line
            // starts again from a zero offset.
            var rowOffset by remember(line.lineItemId) { mutableFloatStateOf(0f) }
            var rowDragging by remember(line.lineItemId) { mutableStateOf(false) }
            val onDragStart = remember(line.lineItemId) { { rowDragging = true; Unit } }
            val onDelta = remember(line.lineItemId) {
                { delta: Float ->
                    val height = with(density) { 64.dp.toPx() }
                    // The offset is clamped to plus or minus 64dp converted to pixels. At density
                    // 3 that is 192 px, so even a long swipe stops at -192.
                    rowOffset = (rowOffset + delta).coerceIn(-height, height)
                }
            }
            val onDragEnd = remember(line.lineItemId, viewModel) {
                {
                    rowDragging = false
                    // Removal depends on the offset at release, not on speed, because 100 is
                    // compared against pixels. At density 3, a release at -150 px removes the
                    // line, while a release at -80 px only snaps the row back.
                    if (rowOffset <= -removeVelocityThreshold) {
                        ticketSheetCount = 0
                        // lastCartMutation is read before removeLine runs. That earlier value is
                        // the one onUndo later passes to restoreCart.
                        undoRemoved = viewModel.lastCartMutation?.let { CartUndoEntry("line", line) to it }
                        viewModel.removeLine(line.lineItemId)
                    }
                    // The offset is reset after every release, whether or not the line was
                    // removed, so the next drag starts from zero.
                    rowOffset = 0f
                    Unit
                }
            }
            // A cancelled drag clears the offset and the dragging flag without removing anything.
            val onDragCancel = remember(line.lineItemId) { { rowDragging = false; rowOffset = 0f; Unit } }
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Row(
                    Modifier.fillMaxWidth()
                        .pointerInput(Unit, onDragStart, onDelta, onDragEnd, onDragCancel) {
                            // pointerInput is keyed on the callbacks, so the detector restarts
                            // with the new ones if any of them is recreated. Each move is marked
                            // consumed, so enclosing handlers that check consumption ignore it.
                            detectHorizontalDragGestures(
                                onDragStart = { onDragStart() },
                                onDragEnd = onDragEnd,
                                onDragCancel = onDragCancel,
                                onHorizontalDrag = { change, dragAmount ->
                                    change.consume()
                                    onDelta(dragAmount)
                                },
                            )
                        }
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(line.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                        MoneyText(line.unitPrice, style = MaterialTheme.typography.bodyMedium)
                    }
                    // What happens at quantity one is left entirely to decrementLine.
                    IconButton(
                        onClick = { viewModel.decrementLine(line.lineItemId) },
                        modifier = Modifier.testTag("qtyMinus_${line.lineItemId}_${line.name}"),
                    ) { Icon(Icons.Filled.Remove, contentDescription = stringResource(R.string.svc_qty_minus)) }
                    Text("${line.quantity}", fontWeight = FontWeight.Bold)
                    IconButton(
                        onClick = { viewModel.incrementLine(line.lineItemId) },
                        modifier = Modifier.testTag("qtyPlus_${line.lineItemId}_${line.name}"),
                    ) { Icon(Icons.Default.Add, contentDescription = stringResource(R.string.svc_qty_plus)) }
                    // This follows the same removal path as a swipe: the undo snapshot is captured
                    // first, then the line is removed.
                    IconButton(
                        onClick = {
                            ticketSheetCount = 0
                            undoRemoved = viewModel.lastCartMutation?.let { CartUndoEntry("line", line) to it }
                            viewModel.removeLine(line.lineItemId)
                        },
                        modifier = Modifier.testTag("ticketRemove_${line.lineItemId}_${line.name}"),
                    ) { Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.svc_remove)) }
                    MoneyText(
                        line.lineTotal,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
    }
    // Undo restores the stored cart state when one is present, then clears the pair, which hides
    // the snackbar because entry becomes null. Dismiss only clears the pair.
    CartUndoSnackbar(
        entry = undoRemoved?.first,
        onUndo = remember(viewModel) {
            {
                ticketSheetCount++
                undoRemoved?.second?.let { viewModel.restoreCart(it) }
                undoRemoved = null
            }
        },
        onDismiss = remember { { undoRemoved = null } },
    )
    Spacer(Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(stringResource(R.string.svc_ticket_total), style = MaterialTheme.typography.titleMedium)
        MoneyText(
            ui.cart.total,
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
            color = LocalLitePalette.current.primaryDark,
        )
    }
    Spacer(Modifier.height(10.dp))
    // The charge bar is always enabled, whatever the item count. itemCount is also the format
    // argument of the count label.
    LiteCheckoutBar(
        itemCount = ui.cart.itemCount,
        total = ui.cart.total,
        enabled = true,
        onCharge = onCharge,
        modifier = Modifier.automationId("btnChargeFromTicket"),
        label = stringResource(R.string.svc_sell_charge),
        countLabel = stringResource(R.string.svc_sell_ticket_count, ui.cart.itemCount),
    )
}
