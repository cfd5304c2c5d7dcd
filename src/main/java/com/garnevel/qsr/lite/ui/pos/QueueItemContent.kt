/*
 * Draws one row of the order queue inside a lazy list: a tappable summary that opens the ticket,
 * and an overflow menu to open or cancel it. Shared state arrives as Compose state holders.
 * menuForDelegate holds the one ticket id whose menu is expanded across the list,
 * cancelOrderDelegate receives the id chosen for cancelling, and nowDelegate supplies the clock
 * for the waiting time. Both open paths go through openTicket and the shared view model.
 */
package com.garnevel.qsr.lite.ui.pos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.model.Ticket
import com.garnevel.core.posui.automationId
import com.garnevel.qsr.lite.R
import com.garnevel.qsr.lite.di.AppContainer

import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

@Composable
internal fun LazyItemScope.QueueItemContent(
    items: List<Ticket>,
    index: Int,
    today: LocalDate,
    container: AppContainer,
    onOpen: () -> Unit,
    posDelegate: State<PosUiState>,
    nowDelegate: MutableState<OffsetDateTime>,
    menuForDelegate: MutableState<UUID?>,
    cancelOrderDelegate: MutableState<UUID?>,
) {
    // Delegating with by makes the assignments below write back into the caller's state holders,
    // so other rows see the change.
    var menuFor by menuForDelegate
    var cancelOrder by cancelOrderDelegate
    // index must be within items, or this throws.
    val ticket = items[index]
    // This flag picks what goes under the call number: the date for older tickets, the waiting
    // time for today's.
    val isToday = ticket.date == today
    // Tickets from earlier days are labelled with their date as well as the call number.
    val ticketLabel = if (!isToday) "${ticket.date}-${ticket.callNo}" else ticket.callNo.toString()
    HorizontalDivider()
    Row(
        modifier = Modifier.fillMaxWidth().automationId("queue-$ticketLabel"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clicks are disabled while the POS state reports busy. The lambda is remembered against
        // container, ticket and onOpen, so it is rebuilt only when one of them changes.
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable(
                    enabled = !posDelegate.value.busy,
                    onClick = remember(container, ticket, onOpen) {
                        { openTicket(container, ticket, onOpen) }
                    },
                )
                .padding(start = 16.dp, top = 10.dp, end = 4.dp, bottom = 10.dp)
                .automationId("open-$ticketLabel"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The width is bounded between 96 and 168 dp so long call numbers ellipsize instead of
            // pushing the items text aside.
            Column(
                modifier = Modifier.widthIn(min = 96.dp, max = 168.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    ticket.callNo ?: "",
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
                if (!isToday) {
                    // Screen readers get the formatted earlier-day phrase from resources, while
                    // the screen shows only the short date.
                    val earlierDay = stringResource(R.string.queue_earlier_day, ticket.date.format(DAY))
                    Text(
                        ticket.date.format(DAY),
                        modifier = Modifier.semantics { contentDescription = earlierDay },
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else {
                    // Reading nowDelegate.value during composition makes this row recompose
                    // whenever the caller updates the time.
                    WaitingFor(ticket.timestamp, nowDelegate.value)
                }
            }
            // Descriptions that are null become empty strings, so the joined text can contain an
            // empty entry between commas.
            Text(
                ticket.items.joinToString(", ") { it.description.orEmpty() },
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
            MoneyText(ticket.total, style = MaterialTheme.typography.bodyLarge)
        }
        // The Box anchors the dropdown to the icon button.
        Box {
            IconButton(
                onClick = { menuFor = ticket.ticketId },
                modifier = Modifier.automationId("more-$ticketLabel"),
            ) {
                Text("⋮")
            }
            // Only the row whose ticket id equals menuFor is expanded. Opening another row's menu
            // replaces the id, which closes this one.
            DropdownMenu(
                expanded = menuFor == ticket.ticketId,
                onDismissRequest = { menuFor = null },
            ) {
                // menuFor is cleared first so the menu closes before the ticket is opened.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.queue_open)) },
                    onClick = {
                        menuFor = null
                        openTicket(container, ticket, onOpen)
                    },
                    modifier = Modifier.automationId("menu-open-$ticketLabel"),
                )
                // Cancelling only records the ticket id in cancelOrder; nothing here changes the
                // ticket itself.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.queue_cancel)) },
                    onClick = {
                        menuFor = null
                        cancelOrder = ticket.ticketId
                    },
                    modifier = Modifier.automationId("menu-cancel-$ticketLabel"),
                )
            }
        }
    }
}

/**
 * The row click and the Open menu item both route here, handing onOpen to the view model's
 * openOrder together with the ticket.
 */
private fun openTicket(container: AppContainer, ticket: Ticket, onOpen: () -> Unit) {
    container.posViewModel.openOrder(ticket, onOpen)
}
