/*
 * Renders one saved ticket as a row. A clickable left area shows the title, item count with saved
 * time and optional cashier, the total and an arrow. On the right, an overflow button opens a
 * dropdown with a cancel action. Whether a menu is open lives in menuFor, which holds the id of
 * the ticket whose menu is open, so rows sharing that state show at most one open menu.
 */
package com.garnevel.retail.lite.ui.pos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.liteui.savedTicketTitle
import com.garnevel.core.posui.automationId
import com.garnevel.retail.lite.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun SavedTicketRowContent(
    onSelect: (SavedTicket) -> Unit,
    menuFor: MutableState<String?>,
    ticket: SavedTicket,
    onCancel: (SavedTicket) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the select area all width left beside the overflow button. The click
        // lambda is remembered per onSelect and ticket, so it is rebuilt only when either changes.
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = remember(onSelect, ticket) { { onSelect(ticket) } })
                .padding(start = 16.dp, top = 14.dp, end = 4.dp, bottom = 14.dp)
                .automationId("savedTicket-${ticket.id}"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Weight 1f lets the text column take the space not used by the total and arrow.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = savedTicketTitle(ticket.name),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                // Only an item count of exactly one uses the singular word. Zero and larger counts
                // use the plural.
                val itemWord = if (ticket.itemCount == 1) {
                    stringResource(R.string.pos_item)
                } else {
                    stringResource(R.string.pos_items)
                }
                // savedAt is read as epoch milliseconds and shown as 24-hour time in the default
                // locale, for example 3, the plural word, then 14:05, with a middle dot before the
                // time.
                val time = "${ticket.itemCount} $itemWord · ${
                    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ticket.savedAt))
                }"
                val meta = ticket.cashier
                Text(
                    text = listOfNotNull(time, meta).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            MoneyText(ticket.total, style = MaterialTheme.typography.titleMedium)
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = null,
            )
        }
        Box {
            // Opening stores this ticket's id in the shared state, which also closes any other
            // row's menu.
            IconButton(
                onClick = remember(ticket) { { menuFor.value = ticket.id } },
                modifier = Modifier.automationId("more-${ticket.id}"),
            ) {
                Icon(
                    imageVector = Icons.Filled.MoreVert,
                    contentDescription = stringResource(R.string.pos_more_actions),
                )
            }
            // The menu is expanded only while menuFor holds exactly this ticket's id.
            DropdownMenu(
                expanded = menuFor.value == ticket.id,
                onDismissRequest = remember { { menuFor.value = null } },
            ) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.pos_cancel_held_ticket)) },
                    onClick = remember(ticket) {
                        {
                            // The shared state is cleared first so the menu closes before onCancel
                            // runs.
                            menuFor.value = null
                            onCancel(ticket)
                        }
                    },
                )
            }
        }
    }
}
