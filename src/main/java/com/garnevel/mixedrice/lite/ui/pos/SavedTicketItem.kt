/*
 * Draws one saved ticket as a tinted card in a lazy list, showing when it was saved, how many
 * units it holds and whether it is takeaway, and hands taps and the menu's Cancel choice back to
 * the caller through callbacks. The row looks up its ticket by position in the list it is given,
 * and its only local state is whether the overflow menu is open. A private BigDecimal extension
 * turns the summed quantity into the item count label.
 */
package com.garnevel.mixedrice.lite.ui.pos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevel.core.posui.automationId

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date

// Row of the saved tickets list: tapping activates the ticket, the overflow menu cancels it.
@Composable
internal fun LazyItemScope.SavedTicketItem(
    items: List<SavedTicket>,
    index: Int,
    onActivate: (SavedTicket) -> Unit,
    timeFormat: SimpleDateFormat,
    onCancelTicket: (SavedTicket) -> Unit,
) {
    // The list is indexed directly, so an index outside the list throws instead of drawing an
    // empty row; the caller must pass a valid position.
    val ticket = items[index]
    // The open flag is remembered per ticket id, so if this list slot later shows a different
    // ticket, its menu starts closed instead of keeping the old ticket's state.
    val moreExpanded = remember(ticket.id) { mutableStateOf(false) }
    val shape = MaterialTheme.shapes.medium
    // The theme's surfaceVariant color is used at 45% opacity, so the card is only lightly tinted
    // against the background behind it.
    val containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
    // The whole card is clickable, and the automation tag carries the ticket id, so ticket 7 is
    // tagged savedTicket-7.
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable { onActivate(ticket) }
                .automationId("savedTicket-${ticket.id}"),
        shape = shape,
        color = containerColor,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // Date treats savedAt as epoch milliseconds, and the caller's formatter decides
                // the pattern and time zone.
                Text(
                    text = timeFormat.format(Date(ticket.savedAt)),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Counts units, not lines: quantities are summed across every line, so lines
                // holding quantities 2 and 1 show 3 items. A ticket with no items shows 0.
                Text(
                    text = ticket.cart.sumOf { it.quantity }.pluralItems(),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Only the takeaway flag is checked, so every ticket that is not takeaway reads
                // DINE IN.
                Text(
                    text = if (ticket.takeaway) "TAKEAWAY" else "DINE IN",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The Box anchors the dropdown to the icon button, so the menu opens beside the button
            // and not elsewhere in the row.
            Box {
                // The button only sets the flag; the DropdownMenu below reads it to decide whether
                // it is shown.
                IconButton(onClick = { moreExpanded.value = true }) {
                    Icon(
                        Icons.Outlined.MoreVert,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Dismissing by tapping outside the menu just closes it and does not cancel the
                // ticket.
                DropdownMenu(
                    expanded = moreExpanded.value,
                    onDismissRequest = { moreExpanded.value = false },
                ) {
                    // The menu is closed first and the ticket is reported afterwards, so the menu
                    // is already shut when onCancelTicket runs.
                    DropdownMenuItem(
                        text = { Text("Cancel") },
                        modifier = Modifier.automationId("savedTicketCancel-${ticket.id}"),
                        onClick = {
                            moreExpanded.value = false
                            onCancelTicket(ticket)
                        },
                    )
                }
            }
        }
    }
}

/** "1 item", "3 items", "1.5 items": the quantity without trailing zeros and the plural word. */
private fun BigDecimal.pluralItems(): String =
    stripTrailingZeros().toPlainString() + if (compareTo(BigDecimal.ONE) == 0) " item" else " items"
