package com.garnevel.qsr.lite.ui.pos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.liteui.LiteCartLineRow
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.counter.CartSwipeHelpers
import com.garnevel.core.posui.counter.CartUndoEntry

/** The cart line itself: name, its choices, the quantity button that opens the editor, the total. */
internal class CartLineCountContent(
    private val line: CartLine,
    private val onCount: (CartLine) -> Unit,
) {
    @Composable
    operator fun invoke() {
        LiteCartLineRow(
            name = line.name,
            quantity = line.quantity,
            total = line.lineTotal,
            onCountClick = { onCount(line) },
            modifier = Modifier.clickable { onCount(line) }.automationId("cartLine-${line.lineId}"),
            varianceNote = line.varianceCodes.joinToString(", "),
            modifyButtonModifier = Modifier.automationId("btnCartQty-${line.lineId}"),
            quantityModifier = Modifier.automationId("cartQty-${line.lineId}"),
        )
    }
}

/** A priced add-on of [line], shown under it: its name and quantity, then its amount. */
internal class AddOnRowContent(
    private val line: CartLine,
    private val index: Int,
    private val addOn: AddOnItem,
) {
    @Composable
    operator fun invoke() {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 32.dp, end = 16.dp, top = 4.dp, bottom = 4.dp)
                .automationId("cartAddOn-${line.lineId}-$index"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "+ " + addOn.description.orEmpty() + " × " + addOn.quantity.stripTrailingZeros().toPlainString(),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            MoneyText(addOn.quantity * addOn.unitPrice, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Swipe-removal of a whole line: records the line (with its position) for undo, clears any
 * add-on undo, then removes the line through [onRemoveLine].
 */
internal class CartLineRemoveHandler(
    private val state: PosUiState,
    private val onRemoveLine: (CartLine) -> Unit,
    private val line: CartLine,
    private val addOnUndo: MutableState<Pair<CartLine, CartUndoEntry<AddOnItem>>?>,
    private val undoEntry: MutableState<CartUndoEntry<CartLine>?>,
) : () -> Unit {
    override fun invoke() {
        val (_, entry) = CartSwipeHelpers.removeWithUndo(
            state.cart,
            isTarget = { it.lineId == line.lineId },
            labelOf = { it.name },
        )
        addOnUndo.value = null
        undoEntry.value = entry
        onRemoveLine(line)
    }
}

/**
 * Swipe-removal of one add-on of a line: records the add-on at its [index] for undo, clears any
 * line undo, then removes it through [onRemoveAddOn].
 */
internal class AddOnRemoveHandler(
    private val line: CartLine,
    private val index: Int,
    private val addOn: AddOnItem,
    private val onRemoveAddOn: (CartLine, AddOnItem) -> Unit,
    private val undoEntry: MutableState<CartUndoEntry<CartLine>?>,
    private val addOnUndo: MutableState<Pair<CartLine, CartUndoEntry<AddOnItem>>?>,
) : () -> Unit {
    override fun invoke() {
        undoEntry.value = null
        addOnUndo.value = line to CartUndoEntry(
            removed = listOf(index to addOn),
            label = addOn.description ?: line.name,
            token = System.nanoTime(),
        )
        onRemoveAddOn(line, addOn)
    }
}
