/*
 * Builds the per-index renderer for a lazy cart list: each line becomes a swipe-to-remove row
 * holding its summary, followed by one indented row per priced add-on. A swipe asks
 * CartSwipeHelpers.removeWithUndo for an undo entry built from the current cart. It stores that
 * entry in the shared undoEntryState, then reports the line id through onRemoveLine. Zero-price
 * add-ons get no row of their own; their descriptions go into the line's variance note.
 */
package com.garnevel.retail.lite.ui.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.liteui.LiteCartLineRow
import com.garnevel.core.liteui.LocalLitePalette
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.counter.CartSwipeHelpers
import com.garnevel.core.posui.counter.CartUndoEntry
import com.garnevel.core.posui.counter.SwipeToRemoveRow
import java.math.BigDecimal
import java.util.UUID

/**
 * The index must lie within items, since items[index] throws otherwise. The removal helper
 * searches state.cart by lineId, not items, and the first value it returns is discarded. Reading
 * swipeRevisionState here means a new revision passes a new resetKey to SwipeToRemoveRow.
 */
fun cartSheetItemContent(
    items: List<CartLine>,
    state: PosUiState,
    onRemoveLine: (UUID) -> Unit,
    swipeRevisionState: MutableState<Int>,
    undoEntryState: MutableState<CartUndoEntry<CartLine>?>,
    onCount: (UUID) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
                val line = items[index]
                val swipeRevision by swipeRevisionState
                var undoEntry by undoEntryState
                SwipeToRemoveRow(
                    onRemove = {
                        val (_, newEntry) = CartSwipeHelpers.removeWithUndo(
                            cart = state.cart,
                            isTarget = { it.lineId == line.lineId },
                            labelOf = { it.name },
                        )
                        undoEntry = newEntry
                        onRemoveLine(line.lineId)
                    },
                    resetKey = swipeRevision,
                ) {
                    // signum() ignores scale, so an add-on priced 0.00 counts as free, and a
                    // negative price counts as priced. Example: lineTotal 12.00 with a 2 × 1.50
                    // add-on shows 9.00. varianceCodes ["NO ICE"] plus a free add-on described
                    // "Extra napkins" give "NO ICE · Extra napkins". Null and blank notes are
                    // dropped.
                    LiteCartLineRow(
                        name = line.name,
                        quantity = line.quantity,
                        // Priced add-ons are shown as their own rows below, so they are left out of the line total.
                        total = line.lineTotal.subtract(
                            line.addOnItems
                                .filter { addOn -> addOn.unitPrice.signum() != 0 }
                                .fold(BigDecimal.ZERO) { acc, addOn ->
                                    acc.add(addOn.quantity.multiply(addOn.unitPrice))
                                },
                        ),
                        onCountClick = { onCount(line.lineId) },
                        modifier = Modifier.automationId("cartLine-${line.lineId}"),
                        varianceNote = (line.varianceCodes +
                            line.addOnItems
                                .filter { addOn -> addOn.unitPrice.signum() == 0 }
                                .mapNotNull { item -> item.description }).filter { note -> note.isNotBlank() }.joinToString(" · "),
                        modifyButtonModifier = Modifier.automationId("btnModifyLine-${line.lineId}"),
                        quantityModifier = Modifier.automationId("lineQuantity-${line.lineId}"),
                    )
                }
                line.addOnItems
                    .filter { addOn -> addOn.unitPrice.signum() != 0 }
                    .forEach { addOn ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 20.dp, top = 8.dp, bottom = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null description shows as empty text. weight(1f) takes the spare
                            // width, which pushes quantity and amount to the row's end.
                            Text(
                                text = addOn.description ?: "",
                                modifier = Modifier.weight(1f),
                                color = LocalLitePalette.current.ink,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // toPlainString avoids exponent form after stripping zeros. For
                            // example, 2.000 shows as "2", 1.50 as "1.5", and 10 as "10" rather
                            // than "1E+1".
                            Text(
                                text = addOn.quantity.stripTrailingZeros().toPlainString(),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // This is the same product that was subtracted above, so the line row
                            // and its add-on rows together add up to lineTotal.
                            MoneyText(
                                amount = addOn.quantity.multiply(addOn.unitPrice),
                                color = LocalLitePalette.current.primaryDark,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
            }
