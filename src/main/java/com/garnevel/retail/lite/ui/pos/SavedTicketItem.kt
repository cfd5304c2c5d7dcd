package com.garnevel.retail.lite.ui.pos

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Item content for a lazy list over items; menuFor is one shared state handed to every row.
 */
internal class SavedTicketItem(
    private val items: List<SavedTicket>,
    private val onSelect: (SavedTicket) -> Unit,
    private val menuFor: MutableState<String?>,
    private val onCancel: (SavedTicket) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        run {
            // Index comes from the lazy list, so its count must equal items.size or this read
            // throws.
            val t = items[index]
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceVariant,
                content = {
                    SavedTicketCard(onSelect, t, menuFor, onCancel)
                }
            )
        }
    }
}

/**
 * One saved ticket in the list: tapping the row restores it through [onSelect]; its menu (one open
 * at a time, tracked by [menuFor]) cancels it through [onCancel].
 */
@Composable
internal fun SavedTicketCard(
    onSelect: (SavedTicket) -> Unit,
    ticket: SavedTicket,
    menuFor: MutableState<String?>,
    onCancel: (SavedTicket) -> Unit,
) = SavedTicketRowContent(onSelect, menuFor, ticket, onCancel)
